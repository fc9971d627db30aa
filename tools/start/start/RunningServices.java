/*
 * Android's list of the app's running services (ActivityManager.getRunningServices) under
 * Robolectric: those AppDriver runs, which it registers, and those the app has started and
 * AppDriver has not handed on yet, since Android counts a service as running from the
 * startService call. Robolectric takes this shadow for every run (robolectric.properties).
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class RunningServices extends ShadowActivityManager {

    @Implementation
    @Override
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>(super.getRunningServices(maxNum));
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            running.add(AppDriver.runningService(intent.getComponent()));
        }
        return running;
    }
}
