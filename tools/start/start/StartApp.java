/*
 * The start command (README: tools/start.sh). It starts the app under Robolectric the way a user
 * does, through the launcher intent (or opens the activity it is given, with extras), with the
 * stand-ins it needs running, lets the time pass, then prints the texts the screen shows and saves
 * a PNG screenshot to target/start/. It asserts nothing: it is not a test.
 * The device is a tablet in landscape, the one the home screen is laid out for. Outside demo mode
 * a user is signed in first, as the sign-in screen leaves one (-Dstart.user=name, default
 * user@example.com; -Dstart.user= starts signed out). The stand-in board is on beside it, with a
 * cuvette of absorbance -Dstart.cuvette (0: empty); -Dstart.connected=true: the user has connected
 * to it before, so the app connects again when its search finds it.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import standin.StandInBoard;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(new java.io.File("target/start/stand-in-data"));
        AppDriver driver = new AppDriver();
        StandInBoard board = StandInBoard.switchOn();
        board.cuvette(Double.parseDouble(System.getProperty("start.cuvette", "0")));
        if (Boolean.getBoolean("start.connected")) {
            driver.app().getSharedPreferences(driver.app().getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                    .putString(driver.app().getString(R.string.last_connected_board_answer_shared_pref), StandInBoard.ADDRESS).commit();
        }
        ConnectivityManager network = (ConnectivityManager) driver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkCallbacksEnabled(true);
        String user = System.getProperty("start.user", "user@example.com");
        if (!user.isEmpty() && !ConstantsAndUtils.IS_DEMO) {
            AppTest.signIn(server, driver.app(), user, "Start-123");
        }
        String activity = System.getProperty("start.activity", "");
        if (activity.isEmpty()) {
            driver.launch();
        } else {
            String name = activity.contains(".") ? activity : "com.calrerio.smart_analysis.activities." + activity;
            Intent intent = new Intent().setClassName(driver.app(), name);
            for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
                String key = e.getKey().toString();
                if (key.startsWith("start.extra.")) {
                    putExtra(intent, key.substring("start.extra.".length()), e.getValue().toString());
                }
            }
            driver.start(intent);
        }
        // A device with a network: the app's internet monitor hears it come up once it listens.
        // The app's background threads run in real time, so each step gives them some.
        boolean networkUp = false;
        for (long t = 0; t < Long.getLong("start.millis", 5000); t += 100) {
            driver.run(Duration.ofMillis(100));
            Thread.sleep(20);
            if (!networkUp && !shadowOf(network).getNetworkCallbacks().isEmpty()) {
                shadowOf(network).setDefaultNetworkActive(true);
                networkUp = true;
            }
        }
        for (String line : driver.visibleTexts()) {
            System.out.println(line);
        }
        Activity top = driver.top();
        File png = new File("target/start/" + top.getClass().getSimpleName() + ".png");
        driver.screenshot(png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        board.switchOff();
        server.stop();
    }

    /** name=value is a String extra; name:int, :long, :double, :boolean give the other types. */
    private static void putExtra(Intent intent, String key, String value) {
        String[] parts = key.split(":", 2);
        String type = parts.length > 1 ? parts[1] : "string";
        switch (type) {
            case "int": intent.putExtra(parts[0], Integer.parseInt(value)); break;
            case "long": intent.putExtra(parts[0], Long.parseLong(value)); break;
            case "double": intent.putExtra(parts[0], Double.parseDouble(value)); break;
            case "boolean": intent.putExtra(parts[0], Boolean.parseBoolean(value)); break;
            default: intent.putExtra(parts[0], value);
        }
    }
}
