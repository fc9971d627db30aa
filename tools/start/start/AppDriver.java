/*
 * Plays Android's part for the app under Robolectric, the way a device does for a user: it starts
 * activities through intents (the launcher intent first), hands on to every activity and service
 * the app starts, lets time pass on the main looper, and reads back what the screen shows. Used by
 * the start command (StartApp) and by the tests; it is no part of the app.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

public final class AppDriver {

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Activities started by the app's own intents (they can hand a result back). */
    private final List<Activity> startedByTheApp = new ArrayList<>();
    private int startId;
    private final Set<ShadowActivity.PermissionsRequest> answeredPermissions = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Activities of the app this device can't run: their intents stay for the test to read. */
    private final Set<String> notRun = new HashSet<>();
    /** The driver of the app that runs now. */
    private static AppDriver current;

    /** A device as the app's users have it: Bluetooth is on; its Wi-Fi finds no network in range. */
    public AppDriver() {
        shadowOf(app().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app().getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        current = this;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity the manifest names for the launcher intent, as the home screen does. */
    public Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("The manifest names no launcher activity");
        }
        launcher.setClassName(app(), found.get(0).activityInfo.name);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(launcher);
    }

    /** Starts the activity an explicit intent names and brings it to the front. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        Class<? extends Activity> type = (Class<? extends Activity>) load(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (!activities.isEmpty()) {
            ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
            if (!below.get().isFinishing()) {
                below.pause().stop();
            }
        }
        activities.add(controller);
        controller.setup();
        return controller.get();
    }

    /**
     * Leaves the activities of that class unstarted (e.g. one Robolectric can't run): the first
     * intent for one stays at the head of the started activities, for the test to read, and
     * holds back those after it.
     */
    public void doNotRun(Class<? extends Activity> type) {
        notRun.add(type.getName());
    }

    /** The activity in front. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Lets the given time pass, in steps of 100 ms, handing on the activities and services the app starts. */
    public void run(Duration time) {
        long steps = Math.max(1, time.toMillis() / 100);
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            handOn();
        }
    }

    /** Runs what is due now, then hands on; repeats while something new starts. */
    public void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!handOn()) {
                return;
            }
        }
    }

    /**
     * Destroys the running services, as Android does when the app's process ends, so that their
     * worker threads end with the run.
     */
    public void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        services.clear();
    }

    /** The running service of a class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    private boolean handOn() {
        boolean changed = false;
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        // Stops first: a service stopped and started again in the same step (a restart) must run
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
            changed = true;
        }
        for (String name : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> controller = services.get(name);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(name);
                controller.destroy();
            }
        }
        while ((intent = shadowApp.peekNextStartedActivity()) != null
                && !(intent.getComponent() != null && notRun.contains(intent.getComponent().getClassName()))) {
            intent = shadowApp.getNextStartedActivity();
            if (intent.getComponent() != null && app().getPackageName().equals(intent.getComponent().getPackageName())) {
                startedByTheApp.add(start(intent));
                changed = true;
            }
        }
        if (grantRequestedPermissions()) {
            changed = true;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                activities.remove(i);
                controller.pause().stop().destroy();
                boolean fromTheApp = startedByTheApp.remove(controller.get());
                if (i == activities.size() && i > 0) {
                    if (fromTheApp) {
                        deliverResult(controller.get(), activities.get(i - 1).get());
                    }
                    activities.get(i - 1).restart().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Hands the result a finished activity set (setResult) to the activity below it, as Android
     * does for one started for a result (an activity started without one ignores it).
     */
    private static void deliverResult(Activity finished, Activity below) {
        ShadowActivity shadow = shadowOf(finished);
        if (shadow.getResultCode() != Activity.RESULT_CANCELED || shadow.getResultIntent() != null) {
            shadowOf(below).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    /**
     * Answers the permission request of the front activity as a user who taps "Allow" does: the
     * permissions are granted and the activity gets the result.
     */
    private boolean grantRequestedPermissions() {
        Activity front = top();
        if (front == null) {
            return false;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(front).getLastRequestedPermission();
        if (request == null || !answeredPermissions.add(request)) {
            return false;
        }
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) load(name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The services the app's driver runs now, which the host lists to the app (RunningServices). */
    static Set<String> runningServices() {
        return current == null ? Set.of() : new HashSet<>(current.services.keySet());
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No class " + name, e);
        }
    }

    /** The texts shown on the front activity and on a dialog over it, one line each. */
    public List<String> visibleTexts() {
        List<String> out = new ArrayList<>();
        if (top() != null) {
            out.add("[" + top().getClass().getSimpleName() + "]");
            collect(top().getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(view.getClass().getSimpleName() + idName(view) + ": " + text.toString().trim().replace('\n', ' '));
            }
        } else if (view instanceof WebView) {
            out.add("WebView" + idName(view) + ": " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Saves a PNG of the front activity, with a showing dialog drawn over it. */
    public void screenshot(File png) throws IOException {
        View decor = top().getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate(Math.max(0, (width - dialogView.getWidth()) / 2f), Math.max(0, (height - dialogView.getHeight()) / 2f));
            dialogView.draw(canvas);
            canvas.restore();
        }
        File parent = png.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
