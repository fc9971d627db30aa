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

import java.io.IOException;
import java.lang.reflect.Field;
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

    @Before
    public void startStandIns() throws IOException {
        // ConstantsAndUtils keeps the external storage folder of the first test run in this JVM
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(ConstantsAndUtils.externalStorageDirectory));
        server = StandInServer.start(null);
        driver = new AppDriver();
        context = driver.app();
    }

    @After
    public void stopStandIns() throws ReflectiveOperationException {
        server.stop();
        // The next test is a new process for the app: its database, the broadcast receivers
        // registered here and the connection state are not left to it
        Field databaseHelper = DatabaseHelper.class.getDeclaredField("instance");
        databaseHelper.setAccessible(true);
        if (databaseHelper.get(null) != null) {
            ((DatabaseHelper) databaseHelper.get(null)).close();
        }
        databaseHelper.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        online(false);
    }

    /**
     * A user as the sign-in screen leaves one: known to the sign-in service and the backend, in
     * the database with a session, the current terms accepted, the predefined experiments loaded.
     */
    protected User signIn(String username, String password) throws Exception {
        server.addUser(username, password);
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
