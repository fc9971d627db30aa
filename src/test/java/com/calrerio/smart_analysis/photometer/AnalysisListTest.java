package com.calrerio.smart_analysis.photometer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.smart_analysis.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.smart_analysis.utils.ComposerExperimentsAdapter;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests of the analysis list that DEBUG_MODE shows on the analysis selection screen:
 * a signed-in user with the device stand-in connected, as the home screen leaves them.
 */
public abstract class AnalysisListTest extends AppTest {

    /** Rows of the analysis category list (AnalysisDescriptorManager's order). */
    protected static final int GENERAL_ANALYSIS_ROW = 0;
    protected static final int CALIBRATION_ROW = 1;
    protected static final int WINE_ROW = 2;

    private String darkValues;

    @Before
    public void signInWithTheDeviceConnected() throws Exception {
        darkValues = ConstantsAndUtils.darkValues;
        ConstantsAndUtils.DEBUG_MODE = true;
        signIn("analyst@example.com", "Analyst-1");
        // What HomeActivity does once the device stand-in is "connected" (HomeActivity:800-810,
        // :2422): the stand-in service runs and the default dark takes the diagnostics' place.
        ConstantsAndUtils.darkValues = ConstantsAndUtils.defaultDarkValues;
        context.startService(new Intent(context, BLEMessageDispatcherStubService.class));
        // A new process starts without the list adapter of an earlier screen.
        ComposerExperimentsAdapter.setInstance(null);
        driver.settle();
    }

    @After
    public void restoreSettings() {
        ConstantsAndUtils.DEBUG_MODE = Boolean.getBoolean("smartanalysis.DEBUG_MODE");
        ConstantsAndUtils.darkValues = darkValues;
    }

    /** The analysis selection screen → its list entry → the category row; returns the screen it opens. */
    protected <T extends Activity> T openCategory(int row, Class<T> opens) {
        Activity select = driver.start(new Intent(context, SelectAnalysisBetweenListOrQRActivity.class));
        driver.settle();
        select.findViewById(R.id.openList).performClick();
        RecyclerView categories = laidOut(awaitActivity(Activity.class, R.id.analysisList).findViewById(R.id.analysisList));
        tap(categories.getChildAt(row));
        return awaitActivity(opens, View.NO_ID);
    }

    /** The list laid out on a phone's screen, so that its first rows are there to tap. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        return list;
    }

    /** Lets time pass until the front activity is of the given class (and shows the view, if given). */
    protected <T extends Activity> T awaitActivity(Class<T> type, int viewId) {
        await("the " + type.getSimpleName(), () -> type.isInstance(driver.top())
                && (viewId == View.NO_ID || driver.top().findViewById(viewId) != null));
        return type.cast(driver.top());
    }
}
