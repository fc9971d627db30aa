/*
 * Checks that the home screen's database dump button is shown only to a maintenance user, and that
 * pressing it writes an exact copy of the app's main database into the dump folder on external
 * storage. The first test points Environment's data directory at a temporary tree that links back
 * to the app's own data directory. It puts the saved directory back in finally, because the static
 * field outlives the test. The second test only checks that the button is hidden from another
 * user.
 */
package com.calrerio.smart_analysis.debugtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.View;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.device.DeviceTest;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** Job 31: the database dump of the home screen, for the maintenance users only. */
public class DatabaseDumpTest extends DeviceTest {

    @Test
    public void aMaintenanceUserDumpsTheDatabaseToTheDumpFolder() throws Exception {
        // The device's data directory holds each app's data directory under data/<package>
        Path data = Files.createTempDirectory("android-data");
        Files.createDirectories(data.resolve("data"));
        // The symbolic link makes <temp>/data/<package> lead to the app's real data directory, so
        // a path built from the redirected data directory still reaches main_database.db.
        Files.createSymbolicLink(data.resolve("data").resolve(context.getPackageName()), context.getDataDir().toPath());
        // Kept so that finally can restore it.
        File dataDirectory = Environment.getDataDirectory();
        // Environment.getDataDirectory() returns this static field, so from here on it reports the
        // temporary tree.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data.toFile());
        try {
            home("maintenance_user_a");
            View dump = driver.top().findViewById(R.id.dumpDb);
            assertEquals(View.VISIBLE, dump.getVisibility());
            dump.performClick();
            // One second of app time lets the copy finish and its dialog appear.
            driver.run(Duration.ofSeconds(1));
            assertEquals("File saved", dialogMessage());
            File copy = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.DATABASE_DUMP_PATH, "db_log.db");
            // Compares every byte of the source database with the dumped file.
            assertArrayEquals(Files.readAllBytes(context.getDatabasePath("main_database.db").toPath()), Files.readAllBytes(copy.toPath()));
        } finally {
            // Runs even when an assertion fails; without it every later test would see the
            // temporary data directory.
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDirectory);
        }
    }

    @Test
    public void otherUsersHaveNoDumpButton() throws Exception {
        home("anna");
        assertEquals(View.GONE, driver.top().findViewById(R.id.dumpDb).getVisibility());
    }
}
