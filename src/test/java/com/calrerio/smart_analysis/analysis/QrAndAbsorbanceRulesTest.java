/*
 * Checks two rules of ConstantsAndUtils for QR contents, and how CalibrationSample turns two
 * readings of a sample into an absorbance difference. The QR tests feed a valid analysis or Smart
 * Ring Test string, then variants with one part broken, each of which must be rejected. The
 * absorbance tests build flat spectra and set the device serial in shared preferences. In one case
 * they also set the static correction factors. Each result is compared with a value worked out by
 * hand, and the @After method resets the statics for the tests that follow.
 */
package com.calrerio.smart_analysis.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;

/**
 * The rules the kit analyses rest on: which QR codes describe a kit or a Smart Ring Test, and how
 * the absorbance difference of a sample is corrected for the device that read it.
 */
public class QrAndAbsorbanceRulesTest extends AppTest {

    /**
     * The correction flags are static and outlive a test, so they are cleared after each one.
     */
    @After
    public void noCorrectionFromTheBoard() {
        ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON = false;
        ConstantsAndUtils.CORRECTION_FACTOR_A = "";
        ConstantsAndUtils.CORRECTION_FACTOR_B = "";
        ConstantsAndUtils.CORRECTION_FACTOR_C = "";
    }

    @Test
    public void kitQrAnalysisNeedsItsFlowTimingsRangeAndUnit() {
        // Valid analysis JSON: a flow id, the two timings, numeric thresholds given as strings,
        // and the unit.
        String analysis = "{\"flow_id\":\"total_so2_1\",\"tim1\":30,\"tim2\":180,\"low_th\":\"10\",\"up_th\":\"300\",\"unit\":\"mg/l\"}";
        assertTrue(ConstantsAndUtils.isAValidQRCode(analysis));
        // Each variant breaks one thing and must be rejected: an empty flow id, a missing tim2, a
        // non-numeric low threshold, no unit, or the object wrapped in an array.
        assertFalse(ConstantsAndUtils.isAValidQRCode(analysis.replace("total_so2_1", "")));
        assertFalse(ConstantsAndUtils.isAValidQRCode(analysis.replace("\"tim2\":180,", "")));
        assertFalse(ConstantsAndUtils.isAValidQRCode(analysis.replace("\"10\"", "\"ten\"")));
        assertFalse(ConstantsAndUtils.isAValidQRCode(analysis.replace(",\"unit\":\"mg/l\"", "")));
        assertFalse(ConstantsAndUtils.isAValidQRCode("[" + analysis + "]"));
    }

    @Test
    public void smartRingTestQrNeedsItsFieldsAndAMethodOfThisApp() throws Exception {
        // The Smart Ring Test check takes the database, so a signed-in user is set up first.
        signIn("anna@example.com", "Secret123!");
        MainDbDataSource database = new MainDbDataSource(context);
        String header = "CalreRioSmartAnalysis|SRT_W|2099-09-30 23:59:59|";
        // One expected result for a method this app knows, with a value and two t fields.
        String expected = "[{\"std\": \"TOTAL_SO2\",\"o\": {\"v\": \"150.0\",\"t1\": \"10.0\",\"t2\": \"30.0\"}}]";
        assertTrue(ConstantsAndUtils.isAValidSmartRingTestQrCode(database, header + expected));
        // Rejected in turn: an unknown method, a header type other than SRT_W, a best before date
        // not in the yyyy-MM-dd HH:mm:ss form, an empty list, and an extra field after the list.
        assertFalse(ConstantsAndUtils.isAValidSmartRingTestQrCode(database, header + expected.replace("TOTAL_SO2", "SOMETHING_ELSE")));
        assertFalse(ConstantsAndUtils.isAValidSmartRingTestQrCode(database, header.replace("SRT_W", "KIT") + expected));
        assertFalse(ConstantsAndUtils.isAValidSmartRingTestQrCode(database, header.replace("2099-09-30 23:59:59", "30/09/2099") + expected));
        assertFalse(ConstantsAndUtils.isAValidSmartRingTestQrCode(database, header + "[]"));
        assertFalse(ConstantsAndUtils.isAValidSmartRingTestQrCode(database, header + expected + "|more"));
    }

    /** A2 - A1 of a sample read at 420 nm with the two given absorbances over the whole spectrum. */
    private float absorbanceDifference(String kit, float a1, float a2) {
        // A sample read at 420 nm for the given kit; both readings pass the same kit and context,
        // so the device rules apply to each of them.
        CalibrationSample sample = new CalibrationSample("Sample 1", 420f, kit);
        sample.computedAbsorbances1(spectrum(a1), kit, context);
        sample.computedAbsorbances2(spectrum(a2), kit, context);
        // The difference is computed from both readings before it is read back.
        sample.computeAMean();
        return sample.getAMean();
    }

    private static ArrayList<Float> spectrum(float absorbance) {
        ArrayList<Float> values = new ArrayList<>();
        // One value per interpolated wavelength gives the spectrum the length the sample expects,
        // flat at the given absorbance.
        for (int i = 0; i < ConstantsAndUtils.getInterpolatedLambdas().size(); i++) {
            values.add(absorbance);
        }
        return values;
    }

    private void setSerial(String serial) {
        // The serial is read back from shared preferences; the tests below pair each serial with
        // the correction it gets.
        preferences().edit()
                .putString(context.getString(R.string.product_sn_shared_pref), serial).commit();
    }

    @Test
    public void absorbanceDifferenceIsCorrectedAsTheDeviceRequires() {
        // A recent device without correction constants: as read
        setSerial("C1646C-141");
        // 0.5 - 0.2 = 0.3, unchanged.
        assertEquals(0.3f, absorbanceDifference("TOTAL_SO2", 0.2f, 0.5f), 1e-6f);
        // The first devices (series A and B) take their stray light out of the transmittance
        setSerial("B1646B-071");
        double strayLight = 0.002;
        // Worked: 10^-0.2 = 0.6310, minus 0.002 and divided by 0.998 gives 0.6302, so a1 is about
        // 0.2005; the same steps for 0.5 give about 0.5019, so the difference is about 0.3014.
        double a1 = -Math.log10((Math.pow(10, -0.2) - strayLight) / (1 - strayLight));
        double a2 = -Math.log10((Math.pow(10, -0.5) - strayLight) / (1 - strayLight));
        assertEquals(a2 - a1, absorbanceDifference("TOTAL_SO2", 0.2f, 0.5f), 1e-5);
        // A device whose board holds a correction a A^2 + b A + c for 420 nm
        ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON = true;
        ConstantsAndUtils.CORRECTION_FACTOR_A = "4200.10000";
        ConstantsAndUtils.CORRECTION_FACTOR_B = "4201.00000";
        ConstantsAndUtils.CORRECTION_FACTOR_C = "4200.00000";
        // The expected value applies a = 0.1, b = 1 and c = 0 to each reading: 0.525 - 0.204 =
        // 0.321.
        assertEquals((0.1 * 0.25 + 0.5) - (0.1 * 0.04 + 0.2), absorbanceDifference("TOTAL_SO2", 0.2f, 0.5f), 1e-5);
        // Not at another wavelength
        ConstantsAndUtils.CORRECTION_FACTOR_A = "5200.10000";
        // With A set for another wavelength, the 420 nm reading is left as read, so the difference
        // is 0.3 again.
        assertEquals(0.3f, absorbanceDifference("TOTAL_SO2", 0.2f, 0.5f), 1e-5f);
    }

    @Test
    public void watKitsTakeTheFirstReadingMinusTheSecond() {
        setSerial("C1646C-141");
        // For WAT kits the order is reversed: the first reading 0.5 minus the second 0.2 gives
        // 0.3.
        assertEquals(0.3f, absorbanceDifference(ConstantsAndUtils.WAT_PARAM, 0.5f, 0.2f), 1e-6f);
    }
}
