package com.calrerio.smart_analysis;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.services.InternetConnectionMonitorService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class SmartAnalysisApplication extends MultiDexApplication {
    public static String TAG = "SmartAnalysisApplication";

    /**
     * Starts true so the first activity resume counts as entering the foreground, which runs
     * onEnterForeground once at launch.
     */
    private boolean inBackground = true;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public boolean isBackground() {
        return inBackground;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Failures while tagging crash reports are only printed, so startup still goes on to the
        // database check and font setup.
        try {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            // get the app's shared preference file in private mode
            SharedPreferences preferences = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // get the serial number ID String from the shared preference file
            String deviceSerialNumber = preferences.getString(getString(R.string.product_sn_shared_pref), "");
            // Tag crash reports with the serial number of the last connected device

            if (!"".equals(deviceSerialNumber)) {
                // An empty string is the default when no serial was ever stored, and that case
                // gets the fixed placeholder instead.
                firebaseCrashlytics.setCustomKey("smart_device", deviceSerialNumber);
            }else{
                firebaseCrashlytics.setCustomKey("smart_device", "Never connected to a S.A. device");

            }
        } catch (Exception e){
            e.printStackTrace();
        }
        ConstantsAndUtils.checkIfItIsNecessaryToUpdateTheDatabase(new MainDbDataSource(getApplicationContext()));
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Roboto-Light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());



        registerForegroundListener();
        // Registrar lo que haremos cuando la aplicación pase a segundo plano
        registerScreenOffReceiver();
    }

    private void registerForegroundListener() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only a change from background runs onEnterForeground. Resumes while already in
                // the foreground, such as switching activities, do nothing.
                if (inBackground) {
                    inBackground = false;
                    onEnterForeground();
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    // Registrar un BroadcastReceiver para detectar cuando la app está en segundo plano
    private void registerScreenOffReceiver() {
        // Screen-off is one of two background signals, and onTrimMemory is the other. Either one
        // sets the flag so the next resume runs onEnterForeground again.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // ACTION_SCREEN_OFF is only delivered to receivers registered at runtime, so it cannot be
        // declared in the manifest.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inBackground = true;
                onEnterBackground();
            }
        }, filter);
    }

    private void onEnterBackground() {
        // Código para cuando la aplicación pase a segundo plano
        SmartLog.d(TAG, "TESTING BACKGROUND: App is in background");
    }

    private void onEnterForeground() {
        // Código para cuando la aplicación regrese a primer plano
        SmartLog.d(TAG, "TESTING BACKGROUND: App is in foreground");
        // Demo mode starts no monitor service and sets fixed sensor readings instead.
        if(!ConstantsAndUtils.IS_DEMO) {
            // Any failure while checking or starting the service is only printed.
            try {
                // This check stops a return to the foreground from starting the service a second
                // time.
                boolean mInternetConnectionMonitorServiceRunning = ConstantsAndUtils.isServiceRunning(this, InternetConnectionMonitorService.class);
                if (!mInternetConnectionMonitorServiceRunning) {
                    startService(
                            new Intent(this, InternetConnectionMonitorService.class)
                    );
                    SmartLog.d(TAG, "TESTSERVICE: InternetConnectionMonitorService started");
                } else {
                    SmartLog.d(TAG, "TESTSERVICE: InternetConnectionMonitorService already started");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            ConstantsAndUtils.currentTemperatureSensor1 = "25.00";
            ConstantsAndUtils.currentTemperatureSensor2 = "37.00";
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // UI_HIDDEN means all of the app's UI has left the screen. Other trim levels leave the
        // state unchanged.
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            inBackground = true;
            onEnterBackground();
        }
    }

}
