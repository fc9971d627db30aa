package com.calrerio.smart_analysis;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;

import standin.StandInServer;
import start.AppDriver;

/**
 * Base of the app's tests: the app under Robolectric, driven by AppDriver, with the backend
 * stand-in server running (Conscrypt off, so that the JDK's TLS serves it in the same JVM).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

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
        ConstantsAndUtils.diagnosticsId = -1;
        ConstantsAndUtils.currentBattery = "";
        ConstantsAndUtils.previousBattery = "";
        NetworkCommunicationUtils.waitingForMessageAnswer = false;
        NetworkCommunicationUtils.isOnline = false;
        ConstantsAndUtils.IS_DEMO = Boolean.getBoolean("smartanalysis.IS_DEMO");
        ConstantsAndUtils.DEBUG_MODE = Boolean.getBoolean("smartanalysis.DEBUG_MODE");
        ConstantsAndUtils.NO_DEVICE_MODE = Boolean.getBoolean("smartanalysis.NO_DEVICE_MODE");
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
}
