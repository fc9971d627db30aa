/*
 * Android's list of the app's running services (ActivityManager.getRunningServices), which the
 * app's own running checks read, under Robolectric: the services AppDriver runs and those the app
 * has started and AppDriver has not handed on yet, since Android counts a service as running from
 * the startService call. Robolectric takes this shadow for every run (robolectric.properties).
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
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
        Application app = RuntimeEnvironment.getApplication();
        List<ComponentName> services = new ArrayList<>();
        for (String name : AppDriver.runningServices()) {
            services.add(new ComponentName(app, name));
        }
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            services.add(intent.getComponent());
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ComponentName service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = service;
            info.started = true;
            running.add(info);
        }
        return running;
    }
}
