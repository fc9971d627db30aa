/*
 * Hosts a fragment in the shared container and keeps a toolbar showing two temperature readings, a
 * battery percentage with icon, and a charging indicator, all read from static fields of
 * ConstantsAndUtils. Those fields are pushed into the toolbar in onCreate, onStart and onResume.
 * Between onStart and onStop a local receiver for "MESSAGE_DELIVERED" writes new readings into the
 * same static fields and refreshes the toolbar. When diagnostics are enabled, it also queues a
 * report in the database on a background AsyncTask whenever a reading has moved more than a
 * threshold since the last stored one.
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
import com.calrerio.smart_analysis.fragments.AnalysisCategoryFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Screen for the analysis homepage; most of its state lives in static ConstantsAndUtils fields, so
 * values chosen here (such as the battery icon) carry over to the next activity that reads them.
 */
public class AnalysisCategoryActivity extends AppCompatActivity {
    /**
     * Tag passed to SmartLog when the low-battery toast cannot be evaluated.
     */
    private final String logTag = "AnalysisCategoryActivity";
    /**
     * Set to this in onCreate; the background diagnostics tasks read it to build their JSON
     * reports.
     */
    private Context context;
    private Toolbar toolbar;
    /**
     * The toolbar views below are looked up once in onCreate, and onResume uses them without null
     * checks, relying on onCreate having run first.
     */
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    private ImageView isChargingImageView;
    /**
     * Read once in onCreate, only to decide whether the color-only mode hides the temperature
     * reading.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so view inflation for this activity goes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Used from the AsyncTask background threads to store diagnostics reports, as well as being
     * created on the main thread.
     */
    private MainDbDataSource mainDbDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);
        // Private preferences file whose name comes from a string resource, so every screen
        // reading this key shares one file.
        sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Keeps the screen on, shows the activity over the lock screen, dismisses the keyguard and
        // turns the screen on when the activity appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        //Keep lock screen off while in activity
        context = this;
        // Created here, before onStart registers the receiver, so the data source exists before
        // any broadcast can trigger a database write.
        mainDbDataSource = new MainDbDataSource(this);

        //open starting view
        if (savedInstanceState == null) {
            // Only added on a fresh start; after recreation the fragment manager restores the
            // existing fragment, and adding again would stack a second copy in the container.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new AnalysisCategoryFragment())
                    .commit();
        }
        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            ImageView imgV = toolbar.findViewById(R.id.batteryIV);
            // Restores the icon last chosen by the battery thresholds, so the toolbar shows it
            // before a new reading arrives.
            imgV.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);


            isChargingImageView = toolbar.findViewById(R.id.isChargingIV);

            // The charging icon follows the static isCharging flag rather than any value passed to
            // this activity.
            if (ConstantsAndUtils.isCharging) {
                isChargingImageView.setVisibility(View.VISIBLE);

            } else {
                isChargingImageView.setVisibility(View.GONE);
            }


        }

        // These lookups run outside the toolbar null check above, so the layout must contain the
        // toolbar and these views.
        temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText((ConstantsAndUtils.currentTemperatureSensor1));
        // When the color-only preference is on, both the sensor 1 text and its icon are hidden; if
        // the preference was never set, COLOR_ONLY_APP_MODE is the default.
        if(sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE)==true){
            temperatureSensor1View.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        }else{
            temperatureSensor1View.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText((ConstantsAndUtils.currentTemperatureSensor2));
        // Sensor 2 and its separator are shown only in debug mode outside demo mode; otherwise
        // they keep the visibility the layout gives them.
        if(ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE){
            (toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }


        batteryView = toolbar.findViewById(R.id.batteryTV);
        // An empty string means no reading yet, so the layout's text is kept; a reading of "57" is
        // shown as "57%".
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");
        }
        // Enabling home and up shows the arrow whose click is handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            ((TextView) findViewById(R.id.toolbarTitle)).setText(getResources().getString(R.string.analysis_homepage));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow just finishes the activity, returning to whatever is below it on the
            // back stack.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes from the static fields, which other code may have changed while this activity
        // was paused; unlike battery, temperatures are set even when empty.
        temperatureSensor1View.setText((ConstantsAndUtils.currentTemperatureSensor1));
        temperatureSensor2View.setText((ConstantsAndUtils.currentTemperatureSensor2));
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so this receiver only sees readings sent while the
        // activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));

        // An empty string means no reading yet, in which case the text set earlier is left
        // unchanged.
        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
            if (toolbar != null) {
                TextView tsensor1 = toolbar.findViewById(R.id.temperatureSensor1TV);
                tsensor1.setText(ConstantsAndUtils.currentTemperatureSensor1);
            }
        }

        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
            if (toolbar != null) {
                TextView tsensor2 = toolbar.findViewById(R.id.temperatureSensor2TV);
                tsensor2.setText(ConstantsAndUtils.currentTemperatureSensor2);
            }
        }

        // isChargingImageView is only null if the toolbar was missing in onCreate.
        if (toolbar != null && isChargingImageView!=null) {

            if (ConstantsAndUtils.isCharging) {
                isChargingImageView.setVisibility(View.VISIBLE);

            } else {
                isChargingImageView.setVisibility(View.GONE);
            }


        }


        // Picks the icon by thresholds: at least 90 gives the 100 icon, at least 60 the 80 icon,
        // at least 30 the 50 icon, at least 20 the 20 icon, anything lower the 0 icon. For
        // example, "45" gives ic_battery_50, and each choice is saved for the next onCreate.
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            if (toolbar != null) {
                TextView tv = toolbar.findViewById(R.id.batteryTV);
                ImageView imgV = toolbar.findViewById(R.id.batteryIV);
                tv.setText(ConstantsAndUtils.currentBattery + "%");
                // The not-available string is what the receiver stores when a broadcast has no
                // battery extra; skipping it avoids a NumberFormatException from the parses below.
                if (getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
                    //no battery reading: keep the current icon
                }
                else if(Float.parseFloat(ConstantsAndUtils.currentBattery)>=90.0) {
                    imgV.setImageResource(R.drawable.ic_battery_100);
                    ConstantsAndUtils.previousBatteryImageViewDrawable=R.drawable.ic_battery_100;

                }
                else if(Float.parseFloat(ConstantsAndUtils.currentBattery)>=60.0) {
                    imgV.setImageResource(R.drawable.ic_battery_80);
                    ConstantsAndUtils.previousBatteryImageViewDrawable=R.drawable.ic_battery_80;
                }
                else if(Float.parseFloat(ConstantsAndUtils.currentBattery)>=30.0) {
                    imgV.setImageResource(R.drawable.ic_battery_50);
                    ConstantsAndUtils.previousBatteryImageViewDrawable=R.drawable.ic_battery_50;
                }
                else if(Float.parseFloat(ConstantsAndUtils.currentBattery)>=20.0) {
                    imgV.setImageResource(R.drawable.ic_battery_20);
                    ConstantsAndUtils.previousBatteryImageViewDrawable=R.drawable.ic_battery_20;
                }
                else{
                    // Below 20 percent, the empty icon is chosen, and a toast may also be shown.
                    imgV.setImageResource(R.drawable.ic_battery_0);
                    ConstantsAndUtils.previousBatteryImageViewDrawable=R.drawable.ic_battery_0;

                        // The toast fires only when the level fell since the previous reading,
                        // e.g. previous "18" and current "15"; if either value does not parse,
                        // such as an empty previous value, the failure is only logged.
                        try {
                            float currentBatteryValue = Float.parseFloat(ConstantsAndUtils.currentBattery);
                            float previousBatteryValue = Float.parseFloat(ConstantsAndUtils.previousBattery);
                            if(currentBatteryValue<previousBatteryValue) {
                                Toast.makeText(this.getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception ex){
                             SmartLog.e(logTag,"An error occurred trying to notify that the battery is low");
                        }
                }

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops updates once the activity is no longer visible; readings sent after this only
        // reach the static fields if other code writes them.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

    }

    /**
     * Dispatches on the MESSAGE_TYPE_DELIVERED extra, compared case-insensitively; unknown types
     * fall through every branch and do nothing.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            // Stores both temperatures in the shared static fields before touching the views, so
            // onResume and other screens see the same values; a missing extra stores null.
            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                String content = intent.getStringExtra("content");
                String temperatureDataSensor1 = intent.getStringExtra("temperature1");
                String temperatureDataSensor2 = intent.getStringExtra("temperature2");
                ConstantsAndUtils.currentTemperatureSensor1 = temperatureDataSensor1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperatureDataSensor2;
                if (toolbar != null) {
                    TextView tsensor1 = toolbar.findViewById(R.id.temperatureSensor1TV);
                    tsensor1.setText(temperatureDataSensor1);
                    TextView tsensor2 = toolbar.findViewById(R.id.temperatureSensor2TV);
                    tsensor2.setText(temperatureDataSensor2);
                    if(ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE){
                        (toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
                        tsensor2.setVisibility(View.VISIBLE);
                    }
                }

                // Diagnostics reports are only queued when this static switch is on; the toolbar
                // is updated either way.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    // doInBackground runs off the main thread, keeping the database write away
                    // from the UI; onPreExecute and onPostExecute only call super.
                    AsyncTask<Void, Void, Void> sendThermometerDataTask = (new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                //If this is different enough, store it
                                String currentTemperature1 = ConstantsAndUtils.currentTemperatureSensor1;
                                // A sensor is skipped when its value is empty or the not-available
                                // string, since neither can be parsed or compared.
                                if (!"".equals(currentTemperature1) && !getString(R.string.temperature_not_available).equals(currentTemperature1)) {
                                    float currentTemperature1Value = Float.parseFloat(currentTemperature1);
                                    // One try block covers both sensors, so if this stored value
                                    // cannot be parsed, sensor 2 is skipped too for this
                                    // broadcast.
                                    float lastSentTemperature1Value = Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer);
                                    float difference = Math.abs(currentTemperature1Value - lastSentTemperature1Value);
                                    // Float.compare greater than zero means strictly above the
                                    // threshold; with a threshold of 1.0 and a last value of 20.0,
                                    // a reading of 21.0 is not stored, but 21.5 is.
                                    int comparison = Float.compare(difference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer);
                                    if (comparison > 0) {
                                        //Create and store the diagnostic json report for backend
                                        String thermo1DiagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature1Json(AnalysisCategoryActivity.this.context);
                                        // Queued as a not-uploaded report tagged TEMPERATURE1, and
                                        // the last stored value is then advanced so later readings
                                        // are measured from this one.
                                        mainDbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(thermo1DiagnosticsJson, ConstantsAndUtils.TEMPERATURE1);
                                        //update last temperature sensed for this sensor
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = currentTemperature1;
                                    } else {
                                        //too little change in temperature
                                    }
                                } else {
                                    //thermo1 not reading correctly

                                }

                                //If this is different enough, store it
                                String currentTemperature2 = ConstantsAndUtils.currentTemperatureSensor2;
                                // The same rule applies to sensor 2, using its own last stored
                                // value and the shared threshold.
                                if (!"".equals(currentTemperature2) && !getString(R.string.temperature_not_available).equals(currentTemperature2)) {
                                    float currentTemperature2Value = Float.parseFloat(currentTemperature2);
                                    float lastSentTemperature2Value = Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer);
                                    float difference = Math.abs(currentTemperature2Value - lastSentTemperature2Value);
                                    int comparison = Float.compare(difference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer);
                                    if (comparison > 0) {
                                        //Create and store the diagnostic json report for backend
                                        String thermo2DiagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature2Json(AnalysisCategoryActivity.this.context);
                                        mainDbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(thermo2DiagnosticsJson, ConstantsAndUtils.TEMPERATURE2);
                                        //update last temperature sensed for this sensor
                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = currentTemperature2;
                                    } else {
                                        //too little change in temperature
                                    }
                                } else {
                                    //thermo2 not reading correctly
                                }
                            } catch (Exception e) {
                                // Any failure, including a parse error, is only printed; the last
                                // stored values stay unchanged, so the next broadcast tries again.
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                        }
                    });
                    // On current Android versions, AsyncTask.execute runs tasks one at a time on a
                    // shared background thread, so these reports are stored in broadcast order.
                    sendThermometerDataTask.execute();
                }
            } else if(messageType.equalsIgnoreCase("BATTERY_CHARGE")){
                // Reads the static isCharging flag rather than an intent extra, so the sender must
                // update that flag before broadcasting.
                if (toolbar != null) {
                    if (ConstantsAndUtils.isCharging) {
                        isChargingImageView.setVisibility(View.VISIBLE);

                    } else {
                        isChargingImageView.setVisibility(View.GONE);
                    }

                }
            }

            else if (messageType.equalsIgnoreCase("device_monitor")) {
                String content = intent.getStringExtra("content");
                String batteryData = intent.getStringExtra("battery");

                // The old value is shifted into previousBattery before being replaced, so the
                // low-battery check compares two consecutive readings; a missing extra is recorded
                // as the not-available string.
                if (batteryData != null) {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = batteryData;
                } else {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    TextView tv = toolbar.findViewById(R.id.batteryTV);
                    ImageView imgV = toolbar.findViewById(R.id.batteryIV);
                    // Null shows the not-available text, an empty string keeps the old text, and
                    // any other value gets a percent sign appended.
                    if (batteryData != null) {
                        if (!"".equals(batteryData)) {
                            tv.setText(batteryData + "%");
                        }
                    } else {
                        tv.setText(getString(R.string.temperature_not_available));
                    }

                    // Uses the same thresholds as onStart, applied to the raw extra, so "92" gives
                    // ic_battery_100 and "25" gives ic_battery_20.
                    if (batteryData == null || "".equals(batteryData)) {
                        //no battery reading: keep the current icon
                    }
                    else if(Float.parseFloat(batteryData)>=90.0) {
                        imgV.setImageResource(R.drawable.ic_battery_100);
                        ConstantsAndUtils.previousBatteryImageViewDrawable=R.drawable.ic_battery_100;
                    }
                    else if(Float.parseFloat(batteryData)>=60.0) {
                        imgV.setImageResource(R.drawable.ic_battery_80);
                        ConstantsAndUtils.previousBatteryImageViewDrawable=R.drawable.ic_battery_80;

                    }
                    else if(Float.parseFloat(batteryData)>=30.0) {
                        imgV.setImageResource(R.drawable.ic_battery_50);
                        ConstantsAndUtils.previousBatteryImageViewDrawable=R.drawable.ic_battery_50;

                    }
                    else if(Float.parseFloat(batteryData)>=20.0) {
                        imgV.setImageResource(R.drawable.ic_battery_20);
                        ConstantsAndUtils.previousBatteryImageViewDrawable=R.drawable.ic_battery_20;

                    }
                    else{
                        imgV.setImageResource(R.drawable.ic_battery_0);
                        ConstantsAndUtils.previousBatteryImageViewDrawable=R.drawable.ic_battery_0;

                            // Compares the static fields that were just shifted above; e.g. "19"
                            // followed by "12" shows the toast.
                            try {
                                float currentBatteryValue = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                float previousBatteryValue = Float.parseFloat(ConstantsAndUtils.previousBattery);
                                if(currentBatteryValue<previousBatteryValue) {
                                    Toast.makeText(AnalysisCategoryActivity.this.getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();

                                }
                             }
                            catch (Exception ex){
                                SmartLog.e(logTag,"An error occurred trying to notify that the battery is low");
                            }
                    }

                }

                // Battery reports follow the same threshold rule as temperatures, but with their
                // own minimum difference.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    AsyncTask<Void, Void, Void> sendBatteryDataTask = (new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                //Create and store the diag for the battery reading
                                String batteryDiagnosticsJson = ConstantsAndUtils.createDiagnosticsBatteryJson(AnalysisCategoryActivity.this.context, ConstantsAndUtils.currentBattery);
                                // A not-available current value fails to parse here, so nothing is
                                // stored and the last stored value stays unchanged.
                                float currentBatteryValue = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                float lastSentBatteryValue = Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                float difference = Math.abs(currentBatteryValue - lastSentBatteryValue);
                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + currentBatteryValue +
                                        " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                // The difference must be strictly above the minimum; with a
                                // minimum of 5, a move from 80 to 75 is not stored, but 80 to 74
                                // is.
                                int comparison = Float.compare(difference, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer);
                                if (comparison > 0) {
                                    ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer +
                                            " so sending report to diagnostic server: " + batteryDiagnosticsJson);

                                    // Stored under the BATTERY tag; after this, the last stored
                                    // value becomes the current reading, so the next comparison
                                    // starts from here.
                                    mainDbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(batteryDiagnosticsJson, ConstantsAndUtils.BATTERY);
                                    //update last value sensed for this sensor
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                } else {
                                    //too little change in battery
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                        }
                    });
                    // Queued on the same serial AsyncTask executor as the temperature task.
                    sendBatteryDataTask.execute();
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
            }
        }
    };
}
