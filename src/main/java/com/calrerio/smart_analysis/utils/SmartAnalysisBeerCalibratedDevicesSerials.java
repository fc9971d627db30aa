/*
 * Keeps a fixed list of 27 device serial strings and answers whether a given serial is one of
 * them. Each instance builds its own list in the constructor. The lookup is a linear, exact,
 * case-sensitive equals match, so a serial with extra spaces or lower-case letters is not found,
 * and null always gives false.
 */
package com.calrerio.smart_analysis.utils;

import java.util.ArrayList;

public class SmartAnalysisBeerCalibratedDevicesSerials {
    /**
     * Public static serial kept apart from the list; it is not among the entries that
     * checkIfSerialIsInList checks.
     */
    public static String enologoJuanDevice = "D2719B-280-024";
    private ArrayList serials = new ArrayList();

    public SmartAnalysisBeerCalibratedDevicesSerials () {
        serials.add("D2519A-280-009");
        serials.add("D2519A-280-001");
        serials.add("D2519A-280-006");
        // Beer2 Calib
        serials.add("D2719B-280-036");
        serials.add("D2719B-280-037");
        serials.add("D2719B-280-040");
        serials.add("D2719B-280-043");

        // Beer3
        serials.add("D3119C-280-072");
        serials.add("G2320G-280-374");
        serials.add("D3119C-280-088");
        serials.add("D3119C-280-096");
        serials.add("D3119C-280-080");
        serials.add("D3119C-280-073");
        serials.add("D3119C-280-092");
        serials.add("G2320G-280-363");
        serials.add("G2320G-280-367");

        // Beer4
        serials.add("H3120H-280-404");
        serials.add("H3120H-280-387");
        serials.add("H3120H-280-385");
        serials.add("H3120H-280-384");
        serials.add("H3120H-280-383");
        serials.add("H3120H-280-382");

        serials.add("H3120H-280-401");
        serials.add("H3120H-280-400");

        // beer5
        serials.add("G2320G-280-361");
        serials.add("D3119C-280-051");
        serials.add("G2320G-280-370");
    }

    public boolean checkIfSerialIsInList(String serial) {
        return serials.contains(serial);
    }

}
