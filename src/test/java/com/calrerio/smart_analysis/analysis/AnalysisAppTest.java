package com.calrerio.smart_analysis.analysis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.smart_analysis.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.smart_analysis.model.User;

/**
 * What the analysis tests share: the device stand-in the app starts in NO_DEVICE_MODE, the start
 * screen with the licences the backend sends, the scanner handing back what the camera read, and
 * taps on the screens of the blocks.
 */
abstract class AnalysisAppTest extends AppTest {

    /** A kit QR as printed on the Total SO2 kit: identifier|method|name|best before|lot|batch|ref|analysis. */
    static final String TOTAL_SO2_QR = "CalreRioSmartAnalysis|TOTAL_SO2|SO2 totale|2099-09-30 23:59:59|17P170005990000|DP-11111|jdsfgiuy|"
            + "{\"flow_id\":\"total_so2_1\",\"tim1\":30,\"tim2\":180,\"low_th\":\"10\",\"up_th\":\"300\",\"unit\":\"mg/l\","
            + "\"calib\":[\"1\",\"2\",\"-0.0000022579\",\"0.0056101\",\"0.0176\"]}";

    static final String USER = "anna@example.com";

    protected Activity select;

    /** The user signed in, online, holding the given licences on the backend. */
    protected User signInWithLicences(String... licences) throws Exception {
        User user = signIn(USER, "Secret123!");
        for (String licence : licences) {
            server.user(USER).licences.add(licence);
        }
        online(true);
        return user;
    }

    /** The device stand-in, started as HomeActivity starts it when there is no device. */
    protected void startDeviceStandIn() {
        context.startService(new Intent(context, BLEMessageDispatcherStubService.class));
        driver.settle();
    }

    /** The start-analysis screen, once it has fetched the licences and the Smart Ring status. */
    protected void openStartAnalysis() {
        preferences().edit().remove(context.getString(R.string.smart_ring_enabled_shared_pref)).commit();
        select = driver.start(new Intent(context, SelectAnalysisBetweenListOrQRActivity.class));
        await("the Smart Ring status", () -> preferences().contains(context.getString(R.string.smart_ring_enabled_shared_pref)));
    }

    /** The camera reads the given content: the scanner hands it back to the screen that opened it. */
    protected void scan(String content) {
        driver.settle();
        Activity scanner = driver.top();
        Intent request = scanner.getIntent();
        scanner.finish();
        driver.settle();
        shadowOf(select).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
        driver.settle();
    }

    /** Scans a kit QR from the start screen, as the main tile does. */
    protected void scanKit(String content) {
        select.findViewById(R.id.mainSection).performClick();
        scan(content);
    }

    /** Confirms the scanned kit on the start screen and waits for its analysis. */
    protected void confirmKit() {
        select.findViewById(R.id.nextButton).performClick();
        await("the analysis", () -> driver.top() instanceof ExecutorActivity);
    }

    /** The view of that id on the dialog on screen, or null. */
    protected View dialogView(int id) {
        Dialog dialog = dialog();
        return dialog == null ? null : dialog.findViewById(id);
    }

    /** The block of the analysis on screen in ExecutorActivity. */
    protected Fragment block() {
        ViewPager pager = driver.top().findViewById(R.id.pager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** The page on screen in the block on screen (the block itself when it has no pages). */
    protected Fragment step() {
        Fragment block = block();
        ViewPager steps = block.getView().findViewById(R.id.pager);
        return steps == null || steps.getAdapter() == null ? block
                : (Fragment) steps.getAdapter().instantiateItem(steps, steps.getCurrentItem());
    }

    protected View inStep(int id) {
        return step().getView().findViewById(id);
    }
}
