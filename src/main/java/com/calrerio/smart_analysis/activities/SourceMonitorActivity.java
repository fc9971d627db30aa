/*
 * Shows a monitoring screen that hosts SourceMonitorFragment and keeps a toolbar of temperature,
 * battery and charging indicators current. The indicators are read from static fields in
 * ConstantsAndUtils during onCreate, onStart and onResume. Between onStart and onStop, local
 * broadcast receivers write new readings into those same fields and refresh the toolbar. When
 * diagnostics reporting is on, they also store a report in the database on a background AsyncTask
 * whenever a reading has moved far enough from the last stored value. BLE broadcasts drive the
 * fragment's disconnected dialog and the prompt to enable Bluetooth.
 */
package com.calrerio.smart_analysis.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.SourceMonitorFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SourceMonitorActivity extends AppCompatActivity {

    //Member variables
    private final String logTag = "SourceMonitorActivity";
    /**
     * Null-checked before most toolbar updates, because the layout may not contain the toolbar id.
     */
    private Toolbar toolbar;
    private TextView temperatureSensor1TextView, temperatureSensor2TextView, batteryTextView;
    private ImageView chargingImageView;
    private SharedPreferences sharedPreferences;
    /**
     * Holds the same object as this, so the anonymous receivers and AsyncTasks can pass the
     * activity as a Context without naming the outer class.
     */
    private AppCompatActivity activityContext;
    private SourceMonitorFragment sourceMonitorFragment;
    /**
     * These flags pair each registration in onStart with one unregistration in onStop, so each
     * receiver is registered at most once while the activity is started.
     */
    private boolean isMessageReceiverRegistered = false, isBleReceiversRegistered = false;
    /**
     * Used from the diagnostics AsyncTasks, so database writes happen on a background thread.
     */
    private MainDbDataSource dbDataSource;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);

        //Init shared prefs
        sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        activityContext = SourceMonitorActivity.this;

        dbDataSource = new MainDbDataSource(activityContext);

        // These window flags keep the screen on and let the activity show over the lock screen, so
        // the readings stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // A new fragment is always built, but it is only attached on a fresh start.
        sourceMonitorFragment = new SourceMonitorFragment();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, sourceMonitorFragment)
                    .commit();
        } else {
            // After recreation the framework has already restored the fragment, so the field must
            // point at that attached instance. Otherwise the BLE receivers would call dialog
            // methods on a fragment that was never added.
            sourceMonitorFragment = (SourceMonitorFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        if(toolbar != null){
            ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
            // The static previousBatteryImageViewDrawable keeps the last icon chosen by a battery
            // update, so the right level shows at once, before any new battery message arrives.
            batteryImageView.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
            chargingImageView = (ImageView) toolbar.findViewById(R.id.isChargingIV);
            // isCharging is a shared static flag set outside this activity, so the icon reflects
            // the state at creation time.
            if(ConstantsAndUtils.isCharging){
                chargingImageView.setVisibility(View.VISIBLE);
            }else{
                chargingImageView.setVisibility(View.GONE);
            }
        }

        temperatureSensor1TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
        // In colour-only mode the temperature reading and its icon are hidden; the preference
        // defaults to ConstantsAndUtils.COLOR_ONLY_APP_MODE when unset.
        if(sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE)){
            temperatureSensor1TextView.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        }else{
            temperatureSensor1TextView.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }
        temperatureSensor2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);

        //if in debug mode and not demo mode, make temperatureSensor2TextView visible
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            View tempSeparatorTV = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            tempSeparatorTV.setVisibility(View.VISIBLE);
            temperatureSensor2TextView.setVisibility(View.VISIBLE);
        }

        batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
        // An empty currentBattery means no reading has arrived yet, so the layout's default text
        // is left rather than showing a bare "%".
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
        }

        // The title goes into the custom toolbarTitle TextView instead of the action bar title;
        // the up arrow is enabled so the home item below can close the screen.
        if (getSupportActionBar() != null) {
            //Set toolbar title
            TextView toolbarTitleTextView = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitleTextView.setText(getResources().getString(R.string.title_source_monitor_activity));

            //Enable home as up
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is empty but still created.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up navigation simply finishes this activity, returning to whatever started it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Ensure that the most recent temps are displayed
        temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
        temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //Register to receive local messages broadcast
        if (!isMessageReceiverRegistered) {
            // Registered only while started, so broadcasts sent while the activity is stopped are
            // missed. The static fields read in onStart and onResume make up for this on return.
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                    new IntentFilter("MESSAGE_DELIVERED"));
            isMessageReceiverRegistered = true;
        }

        //Register the BLE receivers
        if(!isBleReceiversRegistered) {
            // bleIntentReceiver handles several BLE events, told apart by an extra, while
            // startBleReceiver only clears the disconnected dialog.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    bleIntentReceiver,
                    new IntentFilter("BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    startBleReceiver,
                    new IntentFilter("START_USING_BLE"));

            isBleReceiversRegistered = true;
        }

        //Refresh temp sensor values
        if(!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && toolbar != null){
            TextView temperatureSensor1TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
            temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
        }

        if(!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && toolbar != null){
            TextView temperatureSensor2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
            temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
        }

        //Refresh charging image view
        if(toolbar != null && chargingImageView != null){
            if(ConstantsAndUtils.isCharging){
                chargingImageView.setVisibility(View.VISIBLE);
            }else{
                chargingImageView.setVisibility(View.GONE);
            }
        }

        //Refresh battery text view
        if(!"".equals(ConstantsAndUtils.currentBattery) && toolbar != null
                && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)){
            TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
            ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
            batteryTextView.setText(ConstantsAndUtils.currentBattery+"%");

            //Set correct battery icon depending on level
            if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90) {
                batteryImageView.setImageResource(R.drawable.ic_battery_100);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
            } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60) {
                batteryImageView.setImageResource(R.drawable.ic_battery_80);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
            } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30) {
                batteryImageView.setImageResource(R.drawable.ic_battery_50);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
            } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20) {
                batteryImageView.setImageResource(R.drawable.ic_battery_20);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
            } else {
                batteryImageView.setImageResource(R.drawable.ic_battery_0);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;

                try {
                    // The low-battery toast appears only while the level is falling. For example,
                    // previous "18" and current "15" toast, but an equal or rising value does not.
                    // An empty previousBattery makes parseFloat throw, which is caught and logged
                    // with no toast.
                    if (Float.parseFloat(ConstantsAndUtils.currentBattery)
                            < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                        Toast.makeText(getApplicationContext(), R.string.battery_low,
                                Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    SmartLog.e(logTag, "An error occurred trying to " +
                            "notify that the battery is low");

                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        //Unregister from messageReceiver
        if (isMessageReceiverRegistered) {
            // Unregistering in onStop stops callbacks from touching views and the fragment while
            // the activity is not visible.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            isMessageReceiverRegistered = false;
        }

        //Disconnect from receivers
        if(isBleReceiversRegistered){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleIntentReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(startBleReceiver);

            isBleReceiversRegistered = false;
        }

    }


    //BroadcastReceivers

    private BroadcastReceiver bleIntentReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // All BLE events share one action; the BLE_INTENT_FILTER_ACTION extra picks the case,
            // and unknown or missing values fall through with no effect.
            String receivedIntent = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");

            if ("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(receivedIntent)) {
                SmartLog.e(logTag, "Disconnected from the device");
            } else if ("BLE_CONNECTED_TO_DEVICE_INTENT_FILTER".equals(receivedIntent)) {
                SmartLog.e(logTag, "Connected to the device");
                // A reconnect removes the disconnected dialog the fragment may be showing.
                sourceMonitorFragment.dismissDisconnectedFromBLEDialog();
            } else if("ENABLE_BLE".equals(receivedIntent)){
                SmartLog.e(logTag,"BLE is disabled. Asking to enable it...");
                // Passes the activity itself, since the Bluetooth enable prompt is started from
                // this screen.
                ConstantsAndUtils.enableBluetooth(activityContext);
            } else if ("BLE_INTENT_FILTER_DEVICE_NOT_FOUND".equals(receivedIntent)) {

                //Inform the user on the UI thread that the device was lost
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sourceMonitorFragment.displayDisconnectedFromBLEDialog();
                    }
                });

            }
        }
    };

    private BroadcastReceiver startBleReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                // Any exception from the fragment is caught and logged, so a bad fragment state
                // cannot end the broadcast delivery.
                sourceMonitorFragment.dismissDisconnectedFromBLEDialog();
            }catch(Exception e){
                SmartLog.e(logTag, "An error occurred in showing the dialog.");
            }
        }
    };


    //Broadcast receiver for all messages received
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The MESSAGE_TYPE_DELIVERED extra selects the branch, compared without regard to
            // case. The error and COMMUNICATION_ERROR types are accepted but ignored.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {


            } else if (messageType.equalsIgnoreCase("thermo_monitor")) {
                String content = intent.getStringExtra("content");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");

                //Save temperature values
                ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperature2;

                if(toolbar != null){
                    TextView temperatureSensor1TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureSensor1TextView.setText(temperature1);
                    TextView temperatureSensor2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureSensor2TextView.setText(temperature2);

                    //If in debug mode and not demo mode, show the second sensor
                    if(ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                        View tempSeparatorTV = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        tempSeparatorTV.setVisibility(View.VISIBLE);
                        temperatureSensor2TextView.setVisibility(View.VISIBLE);
                    }
                }

                // Diagnostics are written only when reporting is enabled, and each message starts
                // its own background task.
                if(ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    //Check if it is time to store a temperature diagnostics report
                    AsyncTask<Void, Void, Void> asyncLogTemperaturesDiagnostics =
                            new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {
                                //log temp 1
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1)) {

                                    // The difference is taken against the last value stored for
                                    // upload, not the previous reading. Slow drift therefore
                                    // builds up until it crosses the minimum. For example, with a
                                    // minimum of 1.0 and a baseline of 20.0, readings 20.6 then
                                    // 21.2 give differences 0.6 and 1.2, so only the second is
                                    // stored.
                                    float fDifference = Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer));

                                    //Only store a new diagnostics report if there is a change in temperature that exceeds the minimum difference specified
                                    if (Float.compare(fDifference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {

                                        // The JSON is built from the shared static state through
                                        // the activity context, inside the same try. A failure
                                        // here skips both the store and the baseline update.
                                        String temp1DiagnosticJson = ConstantsAndUtils.createDiagnosticsTemperature1Json(activityContext);

                                        //Store in db for later upload
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temp1DiagnosticJson, ConstantsAndUtils.TEMPERATURE1);

                                        //Remember the last temperature value stored for upload
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                                    }

                                }

                                //log temp 2
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2)) {

                                    float fDifference = Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer));

                                    //Only store a new diagnostics report if there is a change in temperature that exceeds the minimum difference specified
                                    if (Float.compare(fDifference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {

                                        // Built only after the sensor 2 difference passes the
                                        // strict greater-than test; an equal difference stores
                                        // nothing.
                                        String temp2DiagnosticJson = ConstantsAndUtils.createDiagnosticsTemperature2Json(activityContext);

                                        //Store in db for later upload
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temp2DiagnosticJson, ConstantsAndUtils.TEMPERATURE2);

                                        //Remember the last temperature value stored for upload
                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                                    }
                                }

                            } catch (Exception e) {
                                // Any exception from parsing or the database is printed and the
                                // task ends without storing.
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                        }
                    };

                    // AsyncTask.execute runs tasks one at a time on the shared serial executor, so
                    // the temperature and battery tasks do not overlap each other.
                    asyncLogTemperaturesDiagnostics.execute();
                }

            } else if (messageType.equalsIgnoreCase("BATTERY_CHARGE")) {
                // The message carries no charging extra; the icon follows the static isCharging
                // flag, which is set before this broadcast is sent.
                if(toolbar != null){
                    if(ConstantsAndUtils.isCharging){
                        chargingImageView.setVisibility(View.VISIBLE);
                    }else{
                        chargingImageView.setVisibility(View.GONE);
                    }
                }

            } else if (messageType.equalsIgnoreCase("device_monitor")) {

                String content = intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");

                //Save battery value
                if(battery != null) {
                    // The current value shifts into previousBattery before being replaced, giving
                    // the pair the low-battery toast compares. The shift happens whether or not
                    // the extra is present.
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = battery; //save the battery level
                }else {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    // A missing battery extra stores the not-available string, which onStart and
                    // the diagnostics task then detect or fail to parse.
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }

                //Update battery views
                if(toolbar != null){
                    TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
                    if(battery != null) {
                        // An empty string leaves the old text in place, while a missing extra
                        // shows the not-available text.
                        if(!"".equals(battery)) {
                            batteryTextView.setText(battery + "%");
                        }
                    }else{
                        batteryTextView.setText(getString(R.string.temperature_not_available));
                    }

                    //Set correct battery icon depending on level
                    if (battery != null && !"".equals(battery)) {
                        if (Float.parseFloat(battery) >= 90) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_100);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                        } else if (Float.parseFloat(battery) >= 60) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_80);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                        } else if (Float.parseFloat(battery) >= 30) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_50);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                        } else if (Float.parseFloat(battery) >= 20) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_20);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                        } else {
                            batteryImageView.setImageResource(R.drawable.ic_battery_0);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;

                            try {
                                // Compares the shared current and previous values set just above.
                                // A drop from "19" to "12" shows the toast, and a non-numeric
                                // previous value is caught and logged.
                                if (Float.parseFloat(ConstantsAndUtils.currentBattery)
                                        < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                    Toast.makeText(getApplicationContext(), R.string.battery_low,
                                            Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {
                                SmartLog.e(logTag, "An error occurred trying to " +
                                        "notify that the battery is low");

                            }
                        }
                    }
                }

                if(ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    //Check if it is time to store a battery diagnostics report
                    AsyncTask<Void, Void, Void> asyncLogBatteryDiagnostics = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {
                                //log battery
                                String batteryDiagnosticJson = ConstantsAndUtils.createDiagnosticsBatteryJson(activityContext, ConstantsAndUtils.currentBattery);

                                float fCurrentBattery = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                // Absolute change from the last stored level. For example, last
                                // "80" and current "74" give 6, which is stored only if strictly
                                // greater than minBatteryPercentageToUploadToDiagnosticsServer.
                                float fDifference = Math.abs(Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer) - fCurrentBattery);

                                // Only store a new diagnostics report if there is a change in battery that exceeds
                                // the minimum percentage specified

                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = "+fCurrentBattery+" to last sent value = "+ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                if (Float.compare(fDifference, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {

                                    ConstantsAndUtils.logBatteryForTesting("Difference >  "+ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer+" so sending report to diagnostic server: "+batteryDiagnosticJson);

                                    //Store in db for later upload
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(batteryDiagnosticJson, ConstantsAndUtils.BATTERY);

                                    //Remember the last battery value stored for upload
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                }else{
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= "+ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer+" so NOT sending report to diagnostic server");
                                }
                            }catch(Exception e){
                                // When currentBattery holds the not-available string, or the last
                                // stored value is not numeric, parseFloat throws and ends up here,
                                // so no report is stored.
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                        }
                    };

                    // Runs after the toolbar has been updated on the main thread, reading
                    // currentBattery as it stands when the task runs.
                    asyncLogBatteryDiagnostics.execute();

                }

            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {

            } else {
                //Do nothing
            }

        }
    };



}
