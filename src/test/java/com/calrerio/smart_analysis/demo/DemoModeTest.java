package com.calrerio.smart_analysis.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Demo mode (IS_DEMO): the app starts to the home screen of the fixed demo user without signing
 * in, and a kit chosen from the demo list runs on the device stand-in to its result, which demo
 * mode hands to the analysis screen and keeps out of the history. The screen is the tablet the
 * analysis screens are laid out for.
 */
@Config(qualifiers = "w1280dp-h800dp-land")
public class DemoModeTest extends AppTest {

    /** The buttons a user presses on the analysis screens, dialogs first. */
    private static final String[] NEXT_BUTTONS = {"android:button1", "okButton", "skipTimerButton", "serialButton",
            "okButtonKitAnalysis", "nextButton", "endButton"};

    private Bitmap frame;

    @Before
    public void demoMode() {
        ConstantsAndUtils.IS_DEMO = true;
    }

    @After
    public void noDemoMode() {
        ConstantsAndUtils.IS_DEMO = false;
    }

    @Test
    public void demoStartsAtHomeWithoutSignInAndRunsAKitAnalysisToItsResult() {
        Activity home = launch();
        assertTrue(home instanceof HomeActivity);
        assertEquals("Demo Team", text(home, R.id.welcomeTextView));

        home.findViewById(R.id.mainSection).performClick();
        driver.run(Duration.ofSeconds(1));
        driver.top().findViewById(R.id.chooseManually).performClick();
        driver.run(Duration.ofSeconds(1));
        RecyclerView kits = ShadowDialog.getLatestDialog().findViewById(R.id.kits);
        for (int i = 0; i < kits.getChildCount(); i++) {
            TextView title = kits.getChildAt(i).findViewById(R.id.titleTextView);
            if (context.getString(R.string.ph_analysis_title).equals(title.getText().toString())) {
                kits.getChildAt(i).performClick();
            }
        }
        driver.run(Duration.ofSeconds(1));
        driver.top().findViewById(R.id.nextButton).performClick();
        await("the analysis", () -> driver.top() instanceof ExecutorActivity);
        ExecutorActivity executor = (ExecutorActivity) driver.top();

        for (int i = 0; i < 120 && executor.getExperimentResultRecord() == null; i++) {
            View button = nextButton();
            if (button != null) {
                tap(button, button.getWidth() / 2f, button.getHeight() / 2f);
            }
            driver.run(Duration.ofSeconds(1));
        }

        AnalysisHistoryRecordDescriptor record = executor.getExperimentResultRecord();
        assertNotNull(record);
        float ph = JsonParser.parseString(JsonParser.parseString(record.getFinalResults()).getAsJsonObject().get("results").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("numerical").get("value").getAsFloat();
        assertTrue(ph >= 2.8f && ph <= 4.01f);
        assertEquals(Activity.RESULT_OK, shadowOf(executor).getResultCode());
        assertEquals(0, new MainDbDataSource(context).getCountSignedInUserExperimentsResultsFromDb());
    }

    /** The first of NEXT_BUTTONS on screen, in the dialog showing or else in the front activity. */
    private View nextButton() {
        // A frame is drawn, as the display does, so that pagers finish scrolling to their page
        View decor = driver.top().getWindow().getDecorView();
        if (frame == null) {
            frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(frame));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View[] roots = {dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, decor};
        for (View root : roots) {
            for (String name : NEXT_BUTTONS) {
                int id = name.startsWith("android:")
                        ? context.getResources().getIdentifier(name.substring(8), "id", "android")
                        : context.getResources().getIdentifier(name, "id", context.getPackageName());
                View button = root == null ? null : onScreen(root, id);
                if (button != null && button.isEnabled()) {
                    return button;
                }
            }
        }
        return null;
    }

    /** The view with that id that lies on the screen (pages of a pager beside it don't). */
    private static View onScreen(View root, int id) {
        for (View view : views(root, DemoModeTest::onScreen)) {
            if (view.getId() == id) {
                return view;
            }
        }
        return null;
    }

    /** Whether the view shows and lies on the screen, at least in part. */
    private static boolean onScreen(View view) {
        if (!view.isShown() || view.getWidth() == 0) {
            return false;
        }
        int[] location = new int[2];
        int[] rootLocation = new int[2];
        view.getLocationOnScreen(location);
        view.getRootView().getLocationOnScreen(rootLocation);
        return location[0] < rootLocation[0] + view.getRootView().getWidth() && location[0] + view.getWidth() > rootLocation[0];
    }
}
