/*
 * Drives the start-analysis screen from sign-in to the launch of ExecutorActivity, checking each
 * refusal, warning and hand-off through the dialog text, the screen's views and the extras of the
 * launched intent. Each test signs in with a chosen set of licences, then opens the screen with
 * openStartAnalysis, which leaves it in the inherited select field. scanKit, scan, confirmKit,
 * dialogMessage and pressDialogButton then act on that screen. The launched activity is read from
 * driver.top(), and the inherited server, context and TOTAL_SO2_QR are shared by all tests.
 */
package com.calrerio.smart_analysis.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.NumericalAnalysisRootFragment;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;

import java.util.Locale;

import standin.User.Service;

/**
 * Jobs 10-12: a kit analysis started by its QR, the colour analysis and the Smart Ring Test, each
 * behind its licence, from the start-analysis screen to ExecutorActivity.
 */
public class StartAnalysisTest extends AnalysisAppTest {

    /**
     * Pipe-separated like the kit QRs; smartRingTestReadsItsQrThenTheKitQr scans it before the kit
     * QR and expects it back unchanged in the smartRingTestQR extra.
     */
    static final String SMART_RING_TEST_QR = "CalreRioSmartAnalysis|SRT_W|2099-09-30 23:59:59|"
            + "[{\"std\": \"TOTAL_SO2\",\"o\": {\"v\": \"150.0\",\"t1\": \"10.0\",\"t2\": \"30.0\"}}]";

    @Test
    public void kitQrWithItsLicenceOpensTheAnalysisOfTheKit() throws Exception {
        // TOTAL_SO2 is the only licence granted, and it is the same id the kit carries into
        // experimentMethodId below.
        signInWithLicences("TOTAL_SO2");
        openStartAnalysis();
        // A lot of its own: no analysis has used it yet
        String qr = TOTAL_SO2_QR.replace("17P170005990000", "17P170005990007");

        scanKit(qr);
        // A null message means no refusal or warning dialog, so the kit details fill the screen at
        // once.
        assertNull(dialogMessage());
        assertEquals("DP-11111", text(select, R.id.ref));
        assertEquals(context.getString(R.string.kit_never_used),
                text(select, R.id.numberOfTimesAKitHasBeenUsedTextView));
        // Confirming the kit is what launches the activity read from driver.top() next.
        confirmKit();

        Bundle extras = driver.top().getIntent().getExtras();
        assertEquals(qr, extras.getString("qrCodeContent"));
        assertEquals("TOTAL_SO2", extras.getString("experimentMethodId"));
        // The eighth pipe-separated field (index 7) is passed through whole as the analysis JSON.
        assertEquals(qr.split("\\|")[7], extras.getString("numericalAnalysisJson"));
        assertEquals("2099-09-30 23:59:59", extras.getString("bestBefore"));
        // Batch, ref and box are the fifth, sixth and seventh fields of the QR, indexes 4 to 6.
        assertEquals("17P170005990007", extras.getString("batch"));
        assertEquals("DP-11111", extras.getString("ref"));
        assertEquals("jdsfgiuy", extras.getString("box"));
        // Empty because no Smart Ring Test was started before the kit scan.
        assertEquals("", extras.getString("smartRingTestQR"));
        assertFalse(extras.getBoolean("isRecovering"));
        assertTrue(extras.getString("orderedBlocksAndParams").contains("NumericalAnalysisRootFragment"));
        // The user id comes from the session stored in the database at sign-in.
        assertEquals(new MainDbDataSource(context).getCurrentSessionFromDb().getmUserId(), extras.getLong("userId"));
    }

    @Test
    public void withoutTheirLicencesTheKitTheColourAnalysisAndTheSmartRingTestAreRefused() throws Exception {
        // Neither licence covers TOTAL_SO2, and the color licence alone is not enough for the
        // colour analysis, while colourAnalysisWithItsLicencesTurnsTheLedsOnAndOpens succeeds with
        // cielab added.
        signInWithLicences("FREE_SO2", "color");

        openStartAnalysis();
        scanKit(TOTAL_SO2_QR);
        assertEquals(context.getString(R.string.missing_license_to_upload), dialogMessage());
        // Pressing the dialog's positive button finishes the screen, so it must be reopened before
        // the next check.
        pressDialogButton(android.R.id.button1);
        assertTrue(select.isFinishing());

        openStartAnalysis();
        select.findViewById(R.id.startColorAnalysis).performClick();
        assertEquals(context.getString(R.string.missing_license_to_upload), dialogMessage());
        pressDialogButton(android.R.id.button1);
        assertTrue(select.isFinishing());

        openStartAnalysis();
        select.findViewById(R.id.startSmartRingTest).performClick();
        // The Smart Ring Test refusal uses its own message, not the upload one.
        assertEquals(context.getString(R.string.missing_license_to_srt), dialogMessage());
        pressDialogButton(android.R.id.button1);
        assertTrue(select.isFinishing());
    }

    @Test
    public void qrCodesThatAreNoKitOfTheAppAreRejected() throws Exception {
        signInWithLicences("TOTAL_SO2");
        openStartAnalysis();
        // The fields of a valid QR are reused below to build the malformed ones.
        String[] fields = TOTAL_SO2_QR.split("\\|");

        // Not eight fields
        scanKit("CalreRioSmartAnalysis|TOTAL_SO2|SO2 totale|2099-09-30 23:59:59");
        assertEquals(context.getString(R.string.wrong_qr_code), dialogMessage());
        // Another identifier
        scanKit(TOTAL_SO2_QR.replace("CalreRioSmartAnalysis", "SomeOtherApp"));
        assertEquals(context.getString(R.string.wrong_qr_code), dialogMessage());
        // An analysis without its timings, range and unit
        scanKit(TOTAL_SO2_QR.replace(fields[7], "{\"flow_id\":\"total_so2_1\"}"));
        assertEquals(context.getString(R.string.numerical_analysis_qr_code_error), dialogMessage());
        // An analysis flow the app doesn't know
        scanKit(TOTAL_SO2_QR.replace("total_so2_1", "total_so2_9"));
        assertEquals(context.getString(R.string.scanned_qr_method_not_available), dialogMessage());
        // D-lactic acid kits are not offered
        scanKit(fields[0] + "|" + ConstantsAndUtils.D_LACTIC_ACID_PARAM + "|D-Lactic|" + fields[3] + "|L1|B1|R1|"
                + fields[7].replace("total_so2_1", "d_lactic_1"));
        // The D-lactic QR keeps the identifier and best-before fields of a valid kit, so only the
        // method makes it fail.
        assertEquals(context.getString(R.string.scanned_qr_method_not_available), dialogMessage());
        // Unlike the licence refusals, none of these rejections closes the screen.
        assertTrue(select.findViewById(R.id.mainSection).isShown());
    }

    @Test
    public void expiredOrWornOutKitsWarnButCanBeUsed() throws Exception {
        // The returned user supplies the id that ties the earlier records to this account.
        User user = signInWithLicences("TOTAL_SO2");
        // Four earlier sessions of three samples each with the same kit
        AnalysisHistoryRecordDescriptor earlier = ConstantsAndUtils.createDummyDataset(Locale.ENGLISH).get(0);
        earlier.setUserId(user.getmId());
        // The same descriptor is added four times, and each add must succeed for the count below
        // to hold.
        for (int i = 0; i < 4; i++) {
            assertTrue(new AnalysisHistoryManager(context).addAnalysisHistoryRecord(earlier));
        }
        openStartAnalysis();

        // Scanning the QR of those records makes the screen count their uses.
        scanKit(earlier.getQrCodeContent());
        assertEquals(context.getString(R.string.kit_used_max_times), dialogMessage());
        // Four sessions of three samples give 4 × 3 = 12 uses, which triggers the worn-out
        // warning.
        assertEquals(context.getString(R.string.times_the_kit_has_been_used, 12),
                text(select, R.id.numberOfTimesAKitHasBeenUsedTextView));
        pressDialogButton(android.R.id.button1);
        // After rescanning, the new QR goes through scan rather than scanKit.
        select.findViewById(R.id.rescanQRButton).performClick();
        // A best-before date in the past brings the expired warning instead.
        scan(TOTAL_SO2_QR.replace("2099-09-30 23:59:59", "2020-09-30 23:59:59"));
        assertEquals(context.getString(R.string.kit_expired), dialogMessage());
        pressDialogButton(android.R.id.button1);
        // The warning does not block confirmation, and the past date travels on in the bestBefore
        // extra.
        confirmKit();
        assertEquals("2020-09-30 23:59:59", driver.top().getIntent().getStringExtra("bestBefore"));
    }

    @Test
    public void devicesWithoutTheLedsOrCalibrationOfAKitAreStopped() throws Exception {
        signInWithLicences("IPT");
        openStartAnalysis();
        String iptQr = "CalreRioSmartAnalysis|IPT|Polifenoli (IPT)|2099-09-30 23:59:59|TestIPT|TIPT-00001|TIPT00001|"
                + "{\"flow_id\":\"ipt_1\",\"tim1\":0,\"tim2\":0,\"low_th\":\"5\",\"up_th\":\"100\",\"unit\":\"\",\"calib\":[\"1\",\"1\",\"1\", \"0\"]}";
        // The device serial is kept in shared preferences under a key read from resources, and
        // changing it changes the device check.
        String serial = context.getString(R.string.product_sn_shared_pref);

        // 280 nm needs a device with the 280 nm LEDs
        preferences().edit().putString(serial, "C1646C-141").commit();
        // Each scan runs the device check again against the serial just stored.
        scanKit(iptQr);
        assertEquals(context.getString(R.string.smart_does_not_have_12_leds), dialogMessage());
        // A device calibrated for beer
        preferences().edit().putString(serial, "D2519A-280-001").commit();
        scanKit(iptQr);
        assertEquals(context.getString(R.string.smart_calibrated_for_beer), dialogMessage());
        // A device calibrated for wine and beer goes on once unplugged
        preferences().edit().putString(serial, "A3124-V3-280-639").commit();
        scanKit(iptQr);
        assertNull(dialogMessage());
        pressDialogButton(R.id.okButton);
        // TIPT-00001 is the sixth field of the IPT QR, shown as the kit reference once the checks
        // pass.
        assertEquals("TIPT-00001", text(select, R.id.ref));
    }

    @Test
    public void colourAnalysisWithItsLicencesTurnsTheLedsOnAndOpens() throws Exception {
        signInWithLicences("color", "cielab");
        // The device is started before the screen opens, as in the ethanol test, the two tests
        // that await ExecutorActivity.
        startDeviceStandIn();
        openStartAnalysis();

        select.findViewById(R.id.startColorAnalysis).performClick();
        // The activity appears later, so the test polls for it rather than checking once.
        await("the colour analysis", () -> driver.top() instanceof ExecutorActivity);
        Bundle extras = driver.top().getIntent().getExtras();
        assertEquals("color", extras.getString("experimentMethodId"));
        // Four key:flag pairs joined by pipes, with only color and cielab true.
        assertEquals("numerical:false|color:true|cielab:true|time:false", extras.getString("currentAnalysisTypes"));
        assertEquals("", extras.getString("qrCodeContent"));
        // With no kit QR there is no analysis JSON, so an empty object is passed.
        assertEquals("{}", extras.getString("numericalAnalysisJson"));
        // The blocks start from the sample-reading fragment, while the kit flow uses
        // NumericalAnalysisRootFragment.
        assertTrue(extras.getString("orderedBlocksAndParams").contains("ReadSampleRootFragment"));
    }

    @Test
    public void smartRingTestReadsItsQrThenTheKitQr() throws Exception {
        signInWithLicences("TOTAL_SO2");
        // The user's Smart Ring service is made active on the server, with the current time.
        server.user(USER).smartRing = new Service(true, System.currentTimeMillis());
        openStartAnalysis();

        select.findViewById(R.id.startSmartRingTest).performClick();
        // The instructions come first, and the OK button below moves on to scanning.
        assertTrue(select.findViewById(R.id.smartRingTestInstructionsRL).isShown());
        select.findViewById(R.id.smartRingOkButton).performClick();
        // The first scan is the Smart Ring QR and the second is the kit's; both are kept in
        // separate extras.
        scan(SMART_RING_TEST_QR);
        assertNull(dialogMessage());
        scan(TOTAL_SO2_QR);
        confirmKit();
        assertEquals(SMART_RING_TEST_QR, driver.top().getIntent().getStringExtra("smartRingTestQR"));
        assertEquals(TOTAL_SO2_QR, driver.top().getIntent().getStringExtra("qrCodeContent"));
    }

    @Test
    public void ethanolKitFlaggedForTheLabGoesStraightToTheAnalysis() throws Exception {
        // No licences are granted, yet this kit still goes on to the analysis.
        signInWithLicences();
        // darkValues is static, so this assignment outlives the test.
        ConstantsAndUtils.darkValues = ConstantsAndUtils.defaultDarkValues;
        startDeviceStandIn();
        openStartAnalysis();

        // The only QR here with an "ls" key, and the only kit that reaches ExecutorActivity
        // without confirmKit.
        scanKit("CalreRioSmartAnalysis|ETHANOL|Etanolo|2099-09-30 23:59:59|17P170012961234|ET-00001|hrtheryh|"
                + "{\"flow_id\":\"ethanol_1\",\"tim1\":600,\"tim2\":300,\"low_th\":\"1.5\",\"up_th\":\"15\",\"unit\":\"% vol/vol\","
                + "\"calib\":[\"1\",\"1\",\"-0.0626\",\"0.0154\"],\"ls\":1}");
        await("the analysis", () -> driver.top() instanceof ExecutorActivity);
        // No form to fill: the dark and the LEDs are taken care of, then the kit steps begin
        await("the kit steps", () -> block() instanceof NumericalAnalysisRootFragment);
    }

    @Test
    public void batteryMessageWithoutALevelShowsNotAvailableAndTheScreenStartsAgain() throws Exception {
        signInWithLicences("TOTAL_SO2");
        openStartAnalysis();
        // A device_monitor message whose content extra is empty carries no battery level.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MESSAGE_DELIVERED")
                .putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor").putExtra("content", ""));
        driver.settle();
        String notAvailable = context.getString(R.string.temperature_not_available);
        // The battery label falls back to the temperature_not_available text.
        assertEquals(notAvailable, text(select, R.id.batteryTV));

        // The scanner opens over the screen and is closed: the screen starts again
        select.findViewById(R.id.mainSection).performClick();
        driver.settle();
        // Finishing the top activity closes the scanner opened by the click.
        driver.top().finish();
        driver.settle();
        assertEquals(select, driver.top());
        // The start-analysis screen is back on top and still running.
        assertFalse(select.isFinishing());
    }
}
