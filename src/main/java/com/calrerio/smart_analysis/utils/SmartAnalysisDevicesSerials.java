package com.calrerio.smart_analysis.utils;

import java.util.regex.Pattern;

/**
 * Checks the serial number read from the bar code of a Smart Analysis device.
 */
public class SmartAnalysisDevicesSerials {
    /**
     * A serial is a production code of a letter, four digits and a letter, then the sensor model
     * and the device number, e.g. "D2519A-280-009".
     */
    private final Pattern serialPattern = Pattern.compile("[A-Z][0-9]{4}[A-Z]-[0-9]{3}-[0-9]{3}");

    /**
     * Matching is exact: surrounding spaces or lower-case letters make the serial invalid, and so
     * does null.
     */
    public boolean checkIfSerialIsValid(String serial) {
        return serial != null && serialPattern.matcher(serial).matches();
    }
}
