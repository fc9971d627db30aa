/*
 * Holds one snapshot of device diagnostic values as a plain mutable holder: the constructor sets
 * all twenty-one fields at once, and one getter and one setter per field read or replace them
 * afterwards. Nothing is validated, parsed or converted, so null strings and any numbers are
 * stored and returned exactly as given. The fields have package access, so other classes in this
 * package can also read or write them directly, bypassing the accessors.
 */
package com.calrerio.smart_analysis.utils;

public class Diagnostics {

    int colId;
    /**
     * lamdasCoefficients and lambdas are separate fields with separate accessors;
     * getLamdasCoefficients and setLamdasCoefficients repeat this field's spelling, so renaming it
     * means renaming them too.
     */
    String lamdasCoefficients;
    /**
     * The status is an int, but the temperature and threshold that follow are Strings, so
     * comparing one with the other needs parsing outside this class.
     */
    int thermostationStatus;
    String thermostationTemperature;
    String thermostationThreshold;
    /**
     * Each firmware version is kept as text; nothing here parses or compares versions.
     */
    String wifiFirmwareVersion;
    String hostFirmwareVersion;
    String bleFirmwareVersion;
    String dark;
    String ledsPwms;
    String deviceId;
    String lambdas;
    /**
     * exposition is the only float field; filter, average and gain are ints and so cannot hold
     * fractional values.
     */
    float exposition;
    int filter;
    int average;
    int gain;
    /**
     * Serial and MAC strings are stored as given, with no format or length check.
     */
    String productSerial;
    String sensorSerial;
    String bleMac;
    String wifiMac;
    /**
     * Kept as a String, so reading it as a number is left to the caller.
     */
    String internalPingInterval;

    /**
     * Copies each argument into the field of the same name, in declaration order. Many
     * neighbouring parameters are Strings, so swapping two at a call site still compiles and
     * silently stores values in the wrong fields.
     */
    public Diagnostics(int colId, String lamdasCoefficients, int thermostationStatus, String thermostationTemperature, String thermostationThreshold, String wifiFirmwareVersion, String hostFirmwareVersion, String bleFirmwareVersion, String dark, String ledsPwms, String deviceId, String lambdas, float exposition, int filter, int average, int gain, String productSerial, String sensorSerial, String bleMac, String wifiMac, String internalPingInterval) {
        this.colId = colId;
        this.lamdasCoefficients = lamdasCoefficients;
        this.thermostationStatus = thermostationStatus;
        this.thermostationTemperature = thermostationTemperature;
        this.thermostationThreshold = thermostationThreshold;
        this.wifiFirmwareVersion = wifiFirmwareVersion;
        this.hostFirmwareVersion = hostFirmwareVersion;
        this.bleFirmwareVersion = bleFirmwareVersion;
        this.dark = dark;
        this.ledsPwms = ledsPwms;
        this.deviceId = deviceId;
        this.lambdas = lambdas;
        this.exposition = exposition;
        this.filter = filter;
        this.average = average;
        this.gain = gain;
        this.productSerial = productSerial;
        this.sensorSerial = sensorSerial;
        this.bleMac = bleMac;
        this.wifiMac = wifiMac;
        this.internalPingInterval = internalPingInterval;
    }

    /**
     * Getters hand back the stored value directly; the String fields are immutable, so a caller
     * cannot change this object through a returned value.
     */
    public int getAverage() {
        return average;
    }

    public String getBleFirmwareVersion() {
        return bleFirmwareVersion;
    }

    public String getBleMac() {
        return bleMac;
    }

    public int getColId() {
        return colId;
    }

    public String getDark() {
        return dark;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public float getExposition() {
        return exposition;
    }

    public int getFilter() {
        return filter;
    }

    public int getGain() {
        return gain;
    }

    public String getHostFirmwareVersion() {
        return hostFirmwareVersion;
    }

    public String getInternalPingInterval() {
        return internalPingInterval;
    }

    public String getLambdas() {
        return lambdas;
    }

    public String getLamdasCoefficients() {
        return lamdasCoefficients;
    }

    public String getLedsPwms() {
        return ledsPwms;
    }

    public String getProductSerial() {
        return productSerial;
    }

    public String getSensorSerial() {
        return sensorSerial;
    }

    public int getThermostationStatus() {
        return thermostationStatus;
    }

    public String getThermostationTemperature() {
        return thermostationTemperature;
    }

    public String getThermostationThreshold() {
        return thermostationThreshold;
    }

    public String getWifiFirmwareVersion() {
        return wifiFirmwareVersion;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    /**
     * Each setter overwrites one field and nothing else, with no check, so null or empty Strings
     * are accepted.
     */
    public void setAverage(int average) {
        this.average = average;
    }

    public void setBleFirmwareVersion(String bleFirmwareVersion) {
        this.bleFirmwareVersion = bleFirmwareVersion;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public void setColId(int colId) {
        this.colId = colId;
    }

    public void setDark(String dark) {
        this.dark = dark;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setExposition(float exposition) {
        this.exposition = exposition;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setHostFirmwareVersion(String hostFirmwareVersion) {
        this.hostFirmwareVersion = hostFirmwareVersion;
    }

    public void setInternalPingInterval(String internalPingInterval) {
        this.internalPingInterval = internalPingInterval;
    }

    public void setLambdas(String lambdas) {
        this.lambdas = lambdas;
    }

    public void setLamdasCoefficients(String lamdasCoefficients) {
        this.lamdasCoefficients = lamdasCoefficients;
    }

    public void setLedsPwms(String ledsPwms) {
        this.ledsPwms = ledsPwms;
    }

    public void setProductSerial(String productSerial) {
        this.productSerial = productSerial;
    }

    public void setSensorSerial(String sensorSerial) {
        this.sensorSerial = sensorSerial;
    }

    public void setThermostationStatus(int thermostationStatus) {
        this.thermostationStatus = thermostationStatus;
    }

    public void setThermostationTemperature(String thermostationTemperature) {
        this.thermostationTemperature = thermostationTemperature;
    }

    public void setThermostationThreshold(String thermostationThreshold) {
        this.thermostationThreshold = thermostationThreshold;
    }

    public void setWifiFirmwareVersion(String wifiFirmwareVersion) {
        this.wifiFirmwareVersion = wifiFirmwareVersion;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }
}
