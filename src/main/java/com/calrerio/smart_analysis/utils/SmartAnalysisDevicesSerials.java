package com.calrerio.smart_analysis.utils;

import java.util.regex.Pattern;

/**
 * Checks the serial number read from the bar code of a Smart Analysis device.
 */
public class SmartAnalysisDevicesSerials {
    /**
     * The serial forms the app names: a production code of a letter, four digits and a letter,
     * the sensor model when the device has one, and the device number ("C1646C-141",
     * "D2519A-280-009"); or a production code of a letter and four digits, the board version, the
     * sensor model and the device number ("A3124-V3-280-639").
     */
    private final Pattern serialPattern = Pattern.compile(
            "[A-Z][0-9]{4}[A-Z](-[0-9]{3})?-[0-9]{3}|[A-Z][0-9]{4}-[A-Z][0-9]-[0-9]{3}-[0-9]{3}");

    /**
     * Matching is exact: surrounding spaces or lower-case letters make the serial invalid, and so
     * does null.
     */
    public boolean checkIfSerialIsValid(String serial) {
        return serial != null && serialPattern.matcher(serial).matches();
    }
}
