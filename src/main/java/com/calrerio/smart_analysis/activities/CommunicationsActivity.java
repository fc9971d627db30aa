/*
 * Shows a support screen that hosts a CommunicationsFragment under a toolbar showing sensor
 * temperatures, battery level and charging state, all held in static fields of ConstantsAndUtils.
 * onCreate builds the toolbar from those fields, and onResume and onStart refresh it. Between
 * onStart and onStop a local broadcast receiver listens for "MESSAGE_DELIVERED" intents. It writes
 * new readings back into the shared fields, updates the toolbar and picks a battery icon by
 * threshold. When diagnostics reporting is enabled, it also queues temperature or battery reports
 * in MainDbDataSource on a background AsyncTask, once a value has moved far enough from the last
 * queued one.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.CommunicationsFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class CommunicationsActivity extends AppCompatActivity {

    /**
     * Tag passed to SmartLog.e when the low-battery toast check fails.
     */
    private final String logTag = "CommunicationsActivity";
    private SharedPreferences preferences;
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    private ImageView chargingIndicatorView;
    private Toolbar toolbar;
    /**
     * Set to this in onCreate so the background report tasks can pass an activity Context to the
     * JSON builders in ConstantsAndUtils.
     */
    private Context context;
    /**
     * Created in onCreate; the receiver's background tasks write pending diagnostics reports
     * through it.
     */
    private MainDbDataSource dataSource;

    @Override
    protected void attachBaseContext(Context newBase){
        // Wraps the base context with ViewPumpContextWrapper before the activity attaches, so that
        // view inflation in this activity goes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Uses v's window token to tell the input method manager which window's keyboard to close;
     * flags 0 asks for no special handling.
     */
    public void hideSoftKeyboard(View v){
        // hide soft keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(CommunicationsActivity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Added into R.id.container in onCreate.
     */
    private CommunicationsFragment communicationsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);
        // Private preferences file, read below for the color-only mode toggle.
        this.preferences = getSharedPreferences(getString(R.string.preference_file_key) , Context.MODE_PRIVATE);
        this.context = this;
        this.dataSource = new MainDbDataSource(this);

        // Keeps the screen on, and lets the activity wake the device and appear over the lock
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        communicationsFragment = new CommunicationsFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Puts the fragment into the layout's container view; commit schedules the transaction
        // rather than running it at once.
        fragmentManager.beginTransaction().add(R.id.container, communicationsFragment).commit();

        // get the toolbar
        this.toolbar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
        // Makes the custom toolbar the action bar, so getSupportActionBar below is non-null and
        // taps on the home button reach onOptionsItemSelected.
        setSupportActionBar(toolbar);

        if( this.toolbar != null ){
            ImageView batteryView = (ImageView)toolbar.findViewById(R.id.batteryIV);
            // Restores the icon last chosen by the threshold logic in onStart or the receiver,
            // both of which store it in previousBatteryImageViewDrawable.
            batteryView.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
            this.chargingIndicatorView = (ImageView)toolbar.findViewById(R.id.isChargingIV);
            // The charging indicator follows the global flag; GONE removes it from the layout so
            // it takes no space.
            if (ConstantsAndUtils.isCharging) {
                this.chargingIndicatorView.setVisibility(View.VISIBLE);
            } else {
                this.chargingIndicatorView.setVisibility(View.GONE);
            }
        }
        // set latest received temperature1 values on toolbar
        this.temperatureSensor1View = (TextView)toolbar.findViewById(R.id.temperatureSensor1TV);

        this.temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
        // Color-only mode hides the temperature text and the thermometer icon; if the preference
        // was never written, the default is COLOR_ONLY_APP_MODE.
        boolean isColorOnlyModeChecked = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref),
                ConstantsAndUtils.COLOR_ONLY_APP_MODE);
        if(isColorOnlyModeChecked) {
            this.temperatureSensor1View.setVisibility(View.GONE);
            ImageView imageViewThermometer = (ImageView)toolbar.findViewById(R.id.temperatureIV);
            imageViewThermometer.setVisibility(View.GONE);
        } else {
            this.temperatureSensor1View.setVisibility(View.VISIBLE);
            ImageView imageViewThermometer = (ImageView)toolbar.findViewById(R.id.temperatureIV);
            imageViewThermometer.setVisibility(View.VISIBLE);
        }


        // set latest received temperature2 values on toolbar
        this.temperatureSensor2View = (TextView)toolbar.findViewById(R.id.temperatureSensor2TV);
        this.temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
        // The second sensor reading and its separator are made visible only when DEBUG_MODE is on
        // and DEMO_MODE is off; otherwise they keep the visibility set in the layout.
        if(ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            TextView temperatureSensorSeparatorTV = (TextView)toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            temperatureSensorSeparatorTV.setVisibility(View.VISIBLE);
            this.temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        // set battery value last received from global variable
        this.batteryView = (TextView)toolbar.findViewById(R.id.batteryTV);

        // last received battery value
        if(!"".equals(ConstantsAndUtils.currentBattery)){
            // Skipped when currentBattery is empty, which leaves the layout's text in place; for
            // example "75" is shown as "75%".
            this.batteryView.setText(ConstantsAndUtils.currentBattery + "%");
        }

        // The title comes from R.string.support and goes into the custom title view. Home is
        // enabled as up, so a tap on it arrives as android.R.id.home.
        if(getSupportActionBar() != null) {
            TextView toolbarTextView = (TextView)findViewById(R.id.toolbarTitle);
            String title = getResources().getString(R.string.support);
            toolbarTextView.setText(title);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates no menu; returning true still lets the framework show the options menu, which
        // has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up/home item finishes this activity and returns to the one below it; any other item
        // goes to the superclass.
        int id = item.getItemId();

        //respond to menu item selection
        if(id == android.R.id.home) {
            this.finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes from the globals, which other components can change while this activity is not
        // in front.
        this.temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
        this.temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
        // last received battery value
        if(!"".equals(ConstantsAndUtils.currentBattery)){
            this.batteryView.setText(ConstantsAndUtils.currentBattery + "%");
        }
    }

    @Override
    public void onStart() {
        // The receiver is registered here and unregistered in onStop, so broadcasts update the
        // toolbar only while the activity is started. The global values are then redrawn to cover
        // anything that changed meanwhile.
        super.onStart();
        // Register to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));

        // last received temperature1 value
        if(!"".equals(ConstantsAndUtils.currentTemperatureSensor1)){
            if( this.toolbar != null ){
                TextView currentTemp1View = (TextView)toolbar.findViewById(R.id.temperatureSensor1TV);
                currentTemp1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
            }
        }

        // last received temperature2 value
        if(!"".equals(ConstantsAndUtils.currentTemperatureSensor2)){
            if( this.toolbar != null ){
                TextView currentTemp2View = (TextView)toolbar.findViewById(R.id.temperatureSensor2TV);
                currentTemp2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
            }
        }

        // last received charging status
        if( this.toolbar != null && this.chargingIndicatorView != null){
            if (ConstantsAndUtils.isCharging) {
                this.chargingIndicatorView.setVisibility(View.VISIBLE);
            } else {
                this.chargingIndicatorView.setVisibility(View.GONE);
            }
        }

        // last received battery value
        if(!"".equals(ConstantsAndUtils.currentBattery)){
            if( this.toolbar != null ) {
                TextView batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
                ImageView batteryIV = (ImageView) toolbar.findViewById(R.id.batteryIV);
                batteryView.setText(ConstantsAndUtils.currentBattery + "%");
                // When the battery holds the not-available string, the icon is left as it is.
                // Otherwise the thresholds pick one: "65" fails >= 90 and passes >= 60, giving
                // ic_battery_80, while "19.5" fails every check and falls to ic_battery_0.
                if(getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
                    // no battery value - keep the current icon
                } else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90.0f) {
                    batteryIV.setImageResource(R.drawable.ic_battery_100);
                    // store drawable so we can use it when activity resumes
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                } else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60.0f ){
                    batteryIV.setImageResource(R.drawable.ic_battery_80);
                    // store drawable so we can use it when activity resumes
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                } else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30.0f){
                    batteryIV.setImageResource(R.drawable.ic_battery_50);
                    // store drawable so we can use it when activity resumes
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                } else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20.0f) {
                    batteryIV.setImageResource(R.drawable.ic_battery_20);
                    // store drawable so we can use it when activity resumes
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                } else {
                    batteryIV.setImageResource(R.drawable.ic_battery_0);
                    // store drawable so we can use it when activity resumes
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                    /*notify the user with a toast, that the battery is quite low, if only if
                        * the current battery percentage level is lower than the previous one
                        */
                    try {
                        // Shows the toast only when the level dropped since the previous reading,
                        // for example current "15" and previous "18". If previousBattery is empty
                        // or not a number, parseFloat throws and the error is logged instead.
                        if(Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                            Toast.makeText(getApplicationContext(), R.string.battery_low,
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch(Exception e){
                        SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so each start/stop cycle adds and removes the
        // same receiver instance.
        super.onStop();
        // Unregister since the activity is no longer visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Chooses a branch by the MESSAGE_TYPE_DELIVERED extra, compared ignoring case. It runs on the
     * main thread, so view updates here are made directly, while database writes are moved onto
     * AsyncTasks.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if(messageType.equalsIgnoreCase("thermo_monitor")){
                intent.getStringExtra("content");
                // Print details in TextViews
                final String temperature1 = intent.getStringExtra("temperature1");
                final String temperature2 = intent.getStringExtra("temperature2");
                // Stored globally first, so that onCreate, onResume and onStart show the same
                // readings later, including in a new instance of this activity.
                ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperature2;
                if( toolbar != null ){
                    TextView currentTemp1View = (TextView)toolbar.findViewById(R.id.temperatureSensor1TV);
                    currentTemp1View.setText(temperature1);
                    TextView currentTemp2View = (TextView)toolbar.findViewById(R.id.temperatureSensor2TV);
                    currentTemp2View.setText(temperature2);
                    if(ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                        TextView temperatureSensorSeparatorTV = (TextView)toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        temperatureSensorSeparatorTV.setVisibility(View.VISIBLE);
                        currentTemp2View.setVisibility(View.VISIBLE);
                    }
                }
                // store updated temperature data as diagnostics reports pending upload
                if( ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND &&
                        ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY ) {
                    // The report check runs off the main thread because it writes to the database.
                    // temperature1 and temperature2 are final locals captured by the task, so
                    // later broadcasts cannot change the values this task compares.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected void onPostExecute(Void result) {}

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {
                                // store temperatures only if the difference from the last stored value exceeds the minimum

                                if(!"".equals(temperature1) &&
                                        !getString(R.string.temperature_not_available).equals(temperature1)) {

                                    // Queues a report only when the reading moved by strictly more
                                    // than the minimum from the last queued value. If the minimum
                                    // were 0.5 and the last value "20.0", a reading of "20.4"
                                    // (diff 0.4) queues nothing, while "20.6" queues a report and
                                    // becomes the new baseline.
                                    float thisTemperature = Float.parseFloat(temperature1);
                                    float lastStoredTemperature = Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer);
                                    float temperatureDiff = Math.abs(thisTemperature - lastStoredTemperature);
                                    if(Float.compare(temperatureDiff, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        // The report body comes from
                                        // createDiagnosticsTemperature1Json, which receives only
                                        // the context and not this reading; the baseline is then
                                        // set to the reading that triggered the report.
                                        String thisTempReport = ConstantsAndUtils.createDiagnosticsTemperature1Json(CommunicationsActivity.this.context);
                                        dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(thisTempReport, ConstantsAndUtils.TEMPERATURE1);
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = temperature1;
                                    }
                                }

                                if(!"".equals(temperature2) &&
                                        !getString(R.string.temperature_not_available).equals(temperature2)) {

                                    // Same rule for the second sensor, with its own separate
                                    // baseline.
                                    float thisTemperature = Float.parseFloat(temperature2);
                                    float lastStoredTemperature = Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer);
                                    float temperatureDiff = Math.abs(thisTemperature - lastStoredTemperature);
                                    if (Float.compare(temperatureDiff, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {

                                        String thisTempReport = ConstantsAndUtils.createDiagnosticsTemperature2Json(CommunicationsActivity.this.context);
                                        dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(thisTempReport, ConstantsAndUtils.TEMPERATURE2);
                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = temperature2;
                                    }
                                }
                            } catch (Exception e) {
                                // Any parse or database failure, such as a non-numeric baseline,
                                // is printed and ends the task. If the first sensor throws, the
                                // second is not checked in this run.
                                e.printStackTrace();
                            }
                            return null;
                        }

                    }.execute();
                }
            } else if(messageType.equalsIgnoreCase("BATTERY_CHARGE")){
                // charging status received
                if( toolbar != null ){
                    // The intent carries no charging value; the indicator shows whatever
                    // ConstantsAndUtils.isCharging holds when the message arrives.
                    if (ConstantsAndUtils.isCharging) {
                        chargingIndicatorView.setVisibility(View.VISIBLE);
                    } else {
                        chargingIndicatorView.setVisibility(View.GONE);
                    }
                }
            } else if(messageType.equalsIgnoreCase("device_monitor")){
                intent.getStringExtra("content");
                // The previous value is saved before it is overwritten, so the low-battery toast
                // can detect a drop. A missing extra stores the not-available string as the
                // current value.
                String battery = intent.getStringExtra("battery");
                // store previous battery before assigning
                if(battery != null) {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = battery;
                } else{
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }
                if( toolbar != null ){
                    TextView batteryView = (TextView)toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIV = (ImageView)toolbar.findViewById(R.id.batteryIV);
                    // A non-null, non-empty value is shown with "%" (for example "42" becomes
                    // "42%"). Null shows the not-available string, and an empty value leaves the
                    // text unchanged.
                    if(battery != null) {
                        // received battery value
                        if(!"".equals(battery)){
                            batteryView.setText(battery + "%");
                        }
                    } else {
                        // no battery value - update to not available
                        batteryView.setText( getString(R.string.temperature_not_available) );
                    }
                    // Uses the same thresholds as onStart: "42" fails >= 90 and >= 60 and passes
                    // >= 30, giving ic_battery_50. A null or empty value keeps the current icon.
                    if(battery != null) {
                        if("".equals(battery)) {
                            // empty battery value - keep the current icon
                        } else if(Float.parseFloat(battery) >= 90.0f) {
                            batteryIV.setImageResource(R.drawable.ic_battery_100);
                            // store drawable so we can use it when activity resumes
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                        } else if(Float.parseFloat(battery) >= 60.0f ){
                            batteryIV.setImageResource(R.drawable.ic_battery_80);
                            // store drawable so we can use it when activity resumes
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                        } else if(Float.parseFloat(battery) >= 30.0f){
                            batteryIV.setImageResource(R.drawable.ic_battery_50);
                            // store drawable so we can use it when activity resumes
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                        }  else if(Float.parseFloat(battery) >= 20.0f) {
                            batteryIV.setImageResource(R.drawable.ic_battery_20);
                            // store drawable so we can use it when activity resumes
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                        } else {
                            batteryIV.setImageResource(R.drawable.ic_battery_0);
                            // store drawable so we can use it when activity resumes
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                            /*notify the user with a toast, that the battery is quite low, if only if
                            * the current battery percentage level is lower than the previous one
                            */
                            try {
                                // currentBattery equals battery here because it was assigned just
                                // above, so this compares the new reading with the one before it.
                                if(Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                    Toast.makeText(getApplicationContext(), R.string.battery_low,
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch(Exception e){
                                SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }

                // Runs even when the battery extra was null; in that case currentBattery holds the
                // not-available string.
                if( ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND &&
                        ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected void onPostExecute(Void result) {}

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {
                                // store battery value only if the difference from the last one sent exceeds the minimum
                                String thisBatReport = ConstantsAndUtils.createDiagnosticsBatteryJson(CommunicationsActivity.this.context, ConstantsAndUtils.currentBattery);
                                float thisBatValue = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                float lastStoredBatValue = Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                float batDiff = Math.abs(lastStoredBatValue - thisBatValue);

                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + thisBatValue + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                if(Float.compare(batDiff, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
                                    ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer +
                                            " so sending report to diagnostic server: " + thisBatReport);
                                    dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(thisBatReport, ConstantsAndUtils.BATTERY);
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                } else{
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer +
                                            " so NOT sending report to diagnostic server");
                                }

                            } catch (Exception e) {
                                // An empty or not-available currentBattery makes parseFloat throw,
                                // so nothing is queued and the baseline stays as it was.
                                e.printStackTrace();
                            }

                            return null;
                        }

                    }.execute();
                }


            } else if(messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")){
            } else if(messageType.equalsIgnoreCase("COMMUNICATION_ERROR")){

            }
        }
    };

}
