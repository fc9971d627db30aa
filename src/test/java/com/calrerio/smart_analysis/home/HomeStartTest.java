/*
 * The tests cover, in turn, the splash screen's timing and app id, what the home screen shows a
 * signed-in user, and which codes the device bar-code screen accepts. Time is advanced by hand
 * with driver.run, so each hand-off can be checked on either side of its delay.
 */
package com.calrerio.smart_analysis.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.activities.InfoActivity;
import com.calrerio.smart_analysis.activities.MainActivity;
import com.calrerio.smart_analysis.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.smart_analysis.fragments.ScanBarCodeHomeFragment;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/**
 * Jobs 1 and 2 as a user sees them: the splash hands on to the home screen, which, for a signed-in
 * user, passes the session gate and shows the welcome text, the tiles and the signed-in drawer.
 */
public class HomeStartTest extends AppTest {

    @Test
    public void splashKeepsOneAppIdAndHandsTheExtrasOnToHomeAfterTwoSeconds() throws Exception {
        signIn("anna@example.com", "Secret-123");
        SharedPreferences preferences = preferences();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainActivity.class.getName()).putExtra("origin", "notification");

        // The launcher intent carries an extra, so the test can check that the splash passes it on
        // to home.
        driver.start(launcher);
        String appId = preferences.getString(context.getString(R.string.app_that_managed_leds), "");
        // The splash has already stored a ten-character app id by the time it starts.
        assertEquals(10, appId.length());
        // At 1900 ms the splash is still on top, and at 2100 ms home is, which places the hand-off
        // at about two seconds.
        driver.run(Duration.ofMillis(1900));
        assertTrue(driver.top() instanceof MainActivity);
        driver.run(Duration.ofMillis(200));
        assertTrue(driver.top() instanceof HomeActivity);
        assertEquals("notification", driver.top().getIntent().getStringExtra("origin"));

        // A second launch must leave the stored id unchanged, so the id is generated once and then
        // kept.
        driver.launch();
        assertEquals(appId, preferences.getString(context.getString(R.string.app_that_managed_leds), ""));
    }

    @Test
    public void launcherOpensTheHomeScreenOfTheSignedInUser() throws Exception {
        signIn("anna@example.com", "Secret-123");
        online(true);

        HomeActivity home = (HomeActivity) launch();
        assertEquals(context.getString(R.string.welcome_user), text(home, R.id.welcomeTitleTextView));
        assertEquals("Test User", text(home, R.id.welcomeTextView));
        for (int tile : new int[]{R.id.mainSection, R.id.archiveContainer, R.id.storeContainer, R.id.accountContainer,
                R.id.shareContainer, R.id.communicationsContainer}) {
            assertTrue(home.findViewById(tile).isShown());
        }
        // Past the session gate: the drawer of a signed-in user, and the device stand-in in place
        // of the Bluetooth dispatcher
        assertEquals("Test User\n(anna@example.com)", text(home, R.id.userNameTextView));
        assertEquals(View.VISIBLE, home.findViewById(R.id.menuLogoutLayout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.menuSignUpSignInLayout).getVisibility());
        assertNotNull(driver.service(BLEMessageDispatcherStubService.class));
        assertNull(driver.service(BLEMessageDispatcherService.class));
        // The backend lacked the accepted terms (/gc): the app sends its copy (/utc)
        await("the accepted terms on the backend", () -> !server.user("anna@example.com").acceptedConditions.isEmpty());
        assertFalse(server.user("anna@example.com").acceptedConditions.isEmpty());

        home.findViewById(R.id.menuInfoLayout).performClick();
        driver.run(Duration.ofMillis(500));
        assertTrue(driver.top() instanceof InfoActivity);
        assertEquals(context.getString(R.string.title_info_activity), text(driver.top(), R.id.toolbarTitle));
        // Info opens on top of home, which stays in the back stack rather than finishing.
        assertFalse(home.isFinishing());
    }

    @Test
    public void theDeviceBarCodeScreenTakesEachSerialFormTheAppNamesAndRefusesAnotherCode() throws Exception {
        signIn("anna@example.com", "Secret-123");
        HomeActivity home = (HomeActivity) launch();
        ScanBarCodeHomeFragment scanScreen = new ScanBarCodeHomeFragment();
        home.getSupportFragmentManager().beginTransaction().add(scanScreen, "scan").commitNow();
        String scanned = context.getString(R.string.scanned_bar_code_shared_pref);
        // The first three codes are accepted serial forms. C1646C-14 is a shortened form and must
        // be refused.
        for (String code : List.of("C1646C-141", "D2519A-280-009", "A3124-V3-280-639", "C1646C-14")) {
            // Clearing the flag on each pass stops a true left by an earlier code from hiding a
            // refusal.
            preferences().edit().remove(scanned).commit();
            // What the scanner hands back
            scanScreen.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
            driver.settle();
            // The code is the assertion message. The expected flag is true for every code except
            // C1646C-14.
            assertEquals(code, !code.equals("C1646C-14"), preferences().getBoolean(scanned, false));
        }
        // The last code was the refused one, so it leaves the invalid-bar-code dialog on screen.
        assertEquals(context.getString(R.string.invalid_bar_code), dialogMessage());
    }
}
