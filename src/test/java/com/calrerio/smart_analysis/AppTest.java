package com.calrerio.smart_analysis;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.activities.CustomScannerActivity;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.DatabaseHelper;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.StandInServer;
import start.AppDriver;

/**
 * Base of the app's tests: the app under Robolectric, driven by AppDriver, with the backend
 * stand-in server running (Conscrypt off, so that the JDK's TLS serves it in the same JVM).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    /**
     * The real time a wait gives the app before the test fails: ample for a small, busy machine
     * (the app's background threads, the stand-in server and the test share its cores).
     */
    private static final Duration PATIENCE = Duration.ofSeconds(60);

    protected StandInServer server;
    protected AppDriver driver;
    protected Context context;

    /**
     * Robolectric gives each test a new application but keeps the classes loaded: the singletons
     * and flags the app keeps in static fields would carry the last test's screens' receivers, its
     * database and the device state over, so they start afresh.
     */
    @Before
    public void startStandIns() throws IOException {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE = false;
        ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY = false;
        ConstantsAndUtils.DIAGNOSTIC_PROCESS_IS_OVER = false;
        ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST = false;
        ConstantsAndUtils.LEDS_FINGERPRINT_TEST_ONGOING = false;
        ConstantsAndUtils.GET_SINGLE_LEDS_FINGERPRINT = false;
        ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = false;
        ConstantsAndUtils.diagnosticsId = -1;
        ConstantsAndUtils.currentBattery = "";
        ConstantsAndUtils.previousBattery = "";
        NetworkCommunicationUtils.waitingForMessageAnswer = false;
        NetworkCommunicationUtils.isOnline = false;
        ConstantsAndUtils.IS_DEMO = Boolean.getBoolean("smartanalysis.IS_DEMO");
        ConstantsAndUtils.DEBUG_MODE = Boolean.getBoolean("smartanalysis.DEBUG_MODE");
        // Tests run with the project's own device stand-in; the device jobs' tests (BoardTest) use the board
        ConstantsAndUtils.NO_DEVICE_MODE = true;
        // ConstantsAndUtils keeps the external storage folder of the first test run in this JVM
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(ConstantsAndUtils.externalStorageDirectory));
        server = StandInServer.start(null);
        driver = new AppDriver();
        context = driver.app();
    }

    /** The services the test started end (the internet monitor's worker runs until destroyed). */
    @After
    public void stopStandIns() {
        driver.stopServices();
        server.stop();
    }

    /**
     * A user as the sign-in screen leaves one: known to the sign-in service and the backend, in
     * the database with a session, the current terms accepted, the predefined experiments loaded.
     */
    protected User signIn(String username, String password) throws Exception {
        return signIn(server, context, username, password);
    }

    /** signIn(username, password) for the start command, which has no test instance. */
    public static User signIn(StandInServer server, Context context, String username, String password) throws Exception {
        server.addUser(username, password).phone = "+390000000000";
        MainDbDataSource dataSource = new MainDbDataSource(context);
        String acceptedConditions = "{\"date\": " + System.currentTimeMillis() + ",\"username\": \"" + username
                + "\",\"kind\": \"WINE\",\"version\": " + ConstantsAndUtils.currentTermsAndConditionVersion + ",\"notes\": []}";
        dataSource.insertUserInDb(new User(0, "Test", "User", username, "Test lab", username, password,
                ConstantsAndUtils.getDateTime(), ConstantsAndUtils.generateUserIdForMessages(), "", "cloud-" + username,
                "", acceptedConditions, "IT", "{}", "", "", "+390000000000"));
        User user = dataSource.getUserFromDbByUsername(username);
        dataSource.insertSessionInDb(new Session(user.getmId(), ConstantsAndUtils.getDateTime(), "", -1, "", "", ""));
        for (int category = 2; category <= 5; category++) {
            dataSource.loadPredefinedExperiments(category);
        }
        return user;
    }

    /** What the internet monitor sets once its probe reaches the stand-in. */
    protected void online(boolean online) {
        NetworkCommunicationUtils.isOnline = online;
    }

    /** The app's preferences (R.string.preference_file_key), as its screens read them. */
    protected SharedPreferences preferences() {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Starts the app as the launcher does and lets the splash hand on; returns the screen in front. */
    protected Activity launch() {
        driver.launch();
        driver.run(Duration.ofSeconds(3));
        return driver.top();
    }

    /**
     * Lets app time pass in steps of 100 ms until the condition holds, with a pause of real time
     * between the steps for the app's background threads, which run in real time. Fails, naming
     * what was awaited and what the screen shows, once PATIENCE of real time has gone by.
     */
    protected void await(String what, BooleanSupplier condition) {
        await(what, condition, Duration.ZERO);
    }

    /**
     * await(what, condition) for what takes long in app time (the kits' timers, the device's
     * warm-up): the first appTime passes at full pace, without the pauses; PATIENCE counts from
     * its end.
     */
    protected void await(String what, BooleanSupplier condition, Duration appTime) {
        long deadline = 0;
        for (long passed = 0; !condition.getAsBoolean(); passed += 100) {
            if (passed >= appTime.toMillis()) {
                deadline = deadline == 0 ? System.nanoTime() + PATIENCE.toNanos() : deadline;
                if (System.nanoTime() - deadline > 0) {
                    fail("Waited in vain for " + what + "; the screen shows " + driver.visibleTexts()
                            + ", the last toast " + ShadowToast.getTextOfLatestToast());
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("Interrupted while waiting for " + what, e);
                }
            }
            driver.run(Duration.ofMillis(100));
        }
    }

    /**
     * A finger's tap on the view at (x, y) of it: down, then up 50 ms later. Many of the app's
     * buttons and rows read touches (touch listeners, gesture detectors), not clicks.
     */
    protected static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap near the view's top left corner, then what is due runs. */
    protected void tap(View view) {
        tap(view, 1, 1);
        driver.settle();
    }

    /**
     * The app's dialog on screen (the last shown that still shows), or null. The scanner's own
     * camera error (the camera is not there, and it may show up after the scan was handed back)
     * is not the app's.
     */
    protected static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && !(owner instanceof CustomScannerActivity)) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * The message the dialog on screen shows, or null. A progress dialog holds two message
     * views, the alert's (hidden) and its own: the one shown counts.
     */
    protected static String dialogMessage() {
        Dialog dialog = dialog();
        for (View view : dialog == null ? List.<View>of() : views(dialog.getWindow().getDecorView(), View::isShown)) {
            if (view.getId() == android.R.id.message) {
                return ((TextView) view).getText().toString();
            }
        }
        return null;
    }

    /**
     * Presses the view of that id on the dialog on screen (android.R.id.button1 and button2 are
     * an alert's positive and negative buttons), then what is due runs.
     */
    protected void pressDialogButton(int id) {
        dialog().findViewById(id).performClick();
        driver.settle();
    }

    /** The text of the text view of that id on the activity, or null without one. */
    protected static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The last visible view with one of those ids (new layers go on top, so the one on top). */
    protected static View topmost(View view, int... ids) {
        View found = null;
        for (View shown : view == null ? List.<View>of() : views(view, View::isShown)) {
            for (int id : ids) {
                found = shown.getId() == id ? shown : found;
            }
        }
        return found;
    }

    /**
     * The view and the views under it, each before its children, in drawing order, leaving out
     * the views that enter refuses and all under them.
     */
    protected static List<View> views(View view, Predicate<View> enter) {
        List<View> found = new ArrayList<>();
        if (enter.test(view)) {
            found.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    found.addAll(views(((ViewGroup) view).getChildAt(i), enter));
                }
            }
        }
        return found;
    }
}
