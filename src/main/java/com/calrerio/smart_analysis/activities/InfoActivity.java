/*
 * Hosts InfoFragment in its container and keeps the toolbar's temperature, battery and charging
 * widgets in step with static fields of ConstantsAndUtils, which act as shared state between this
 * screen and whatever else writes them. onCreate and onStart paint the toolbar from those fields
 * and onResume refreshes the text. Between onStart and onStop a local broadcast receiver takes
 * "MESSAGE_DELIVERED" intents, writes new readings into the same static fields and then into the
 * views. After a temperature or battery message, if both diagnostics flags are set, a background
 * task queues a diagnostics report in the local database, but only when the reading moved more
 * than a threshold away from the last queued value.
 */
package com.calrerio.smart_analysis.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.calrerio.smart_analysis.fragments.InfoFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The InfoActivity
 * Screen that shows the InfoFragment with the temperature and battery status in the toolbar
 */
public class InfoActivity extends AppCompatActivity {
    private final String logTag = "InfoActivity";

    /**
     * Set in onCreate and read by the receiver's diagnostics builders; the receiver is only
     * registered in onStart, so this is already assigned when they run.
     */
    private Context context;
    private Toolbar toolbar;
    private TextView temperatureSensor1TextView;
    private TextView temperatureSensor2TextView;

    private TextView batteryTextView;
    private ImageView chargingImageView;
    /**
     * Receives the diagnostics reports queued by the receiver's background tasks; created in
     * onCreate, before the receiver can be registered.
     */
    private MainDbDataSource dbDataSource;

    /**
     * Read once in onCreate to decide whether the temperature widgets are shown.
     */
    private SharedPreferences preferences;


    /**
     * Wrapping the base context lets ViewPump's inflation interceptors act on every view this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide R.id.container and the toolbar ids looked up below, otherwise
        // findViewById returns null and the setText calls fail.
        setContentView(R.layout.general_activity_layout);

        // Obtain the shared Preferences object in private mode
        this.preferences =  this.getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // set the context
        context = this;

        // Built before the receiver is registered, so the diagnostics tasks always find a data
        // source.
        dbDataSource = new MainDbDataSource(this);


        // Keep the screen on and show the activity over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Add the main fragment
        getSupportFragmentManager().beginTransaction().add(R.id.container, new InfoFragment()).commit();

        // Initialize the toolbar title and the temperature and battery views
        toolbar = findViewById(R.id.my_awesome_toolbar);
        // Must run before the getSupportActionBar() check further down, which would otherwise
        // return null and skip the title and up-button setup.
        setSupportActionBar(toolbar);


        if (toolbar != null) {

            //battery icon

            //set icon of battery immediately
            ImageView batteryImageView = (ImageView)toolbar.findViewById(R.id.batteryIV);
            // Restores the battery icon last chosen by a device_monitor broadcast or onStart, so
            // an icon shows before the next battery reading arrives.
            batteryImageView.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);


            // is charging image view
            chargingImageView = (ImageView)toolbar.findViewById(R.id.isChargingIV);
            // Reads the static charging flag as it stands now; the receiver and onStart repeat the
            // same check later.
            if (ConstantsAndUtils.isCharging) {
                chargingImageView.setVisibility(View.VISIBLE);
            } else {
                chargingImageView.setVisibility(View.GONE);
            }
        }

        // temperature
        temperatureSensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
            // Shows the last known reading kept in the static field, which may be an empty string
            // if none has arrived yet.
            temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);

        // Falls back to ConstantsAndUtils.COLOR_ONLY_APP_MODE when the preference was never
        // written; when the result is true, both the temperature text and its icon are hidden.
        boolean colorModeCheck = preferences.getBoolean(this.getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE);
        if(colorModeCheck){
            temperatureSensor1TextView.setVisibility(View.GONE);
            ImageView temperatureIV =toolbar.findViewById(R.id.temperatureIV);
            temperatureIV.setVisibility(View.GONE);
        }else{
            temperatureSensor1TextView.setVisibility(View.VISIBLE);
            ImageView temperatureIV =toolbar.findViewById(R.id.temperatureIV);
            temperatureIV.setVisibility(View.VISIBLE);
        }
        // The second sensor and its separator are only made visible in debug mode outside demo
        // mode; otherwise they keep the visibility set in the layout.
        temperatureSensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);

            temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
            if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                TextView temperatureSensorSeparatorTV = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                temperatureSensorSeparatorTV.setVisibility(View.VISIBLE);
                temperatureSensor2TextView.setVisibility(View.VISIBLE);
            }




        // battery
        batteryTextView = toolbar.findViewById(R.id.batteryTV);


        // An empty string means no battery reading is known yet, so the layout's default text
        // stays; a stored "75" is shown as "75%".
        if(!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery+"%");
        }
        // The title goes into the toolbar's own TextView; enabling home-as-up shows the back arrow
        // that onOptionsItemSelected handles.
        if (getSupportActionBar() != null) {

            TextView toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.title_info_activity));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar only carries the up arrow.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow (android.R.id.home) closes this screen and returns to the previous one;
        // other ids go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();


            // Unlike onStart, these texts are rewritten even when the stored value is an empty
            // string.
            temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
            temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);


        if(!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery+"%");
        }
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "MESSAGE_DELIVERED" is broadcast.
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Dispatches on the "MESSAGE_TYPE_DELIVERED" extra, compared ignoring case; only
        // thermo_monitor, BATTERY_CHARGE and device_monitor lead to any work, and the two error
        // types do nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            // The new readings are written to the static fields first, so onStart and onResume of
            // later visits, and the diagnostics task below, see the same values the views get.
            if ( messageType.equalsIgnoreCase("thermo_monitor") ) {
                String message = intent.getStringExtra("content");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");

                //set ConstantsAndUtils temperature values to the current values
                ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperature2;

                // The views are looked up again from the toolbar here rather than taken from the
                // activity's fields.
                if (toolbar != null) {
                    TextView temperatureSensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureSensor1TextView.setText(temperature1);

                    TextView temperatureSensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);

                        temperatureSensor2TextView.setText(temperature2);
                        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                            TextView temperatureSensorSeparatorTV = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                            temperatureSensorSeparatorTV.setVisibility(View.VISIBLE);
                            temperatureSensor2TextView.setVisibility(View.VISIBLE);
                        }



                }

                // after the new temperature values have been set we can store the diagnostics
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    // Each message gets its own single-thread executor; shutdown right after
                    // execute still lets the submitted task run and then ends the thread. Locking
                    // on ConstantsAndUtils.class makes the temperature and battery tasks run one
                    // at a time, so reading and updating the last-queued values is not
                    // interleaved.
                    if (ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                        // call the upload temperature diagnostics by executing in a separate thread
                        ExecutorService uploadTemperatureDiagnosticsExecutorService = Executors.newSingleThreadExecutor();
                        uploadTemperatureDiagnosticsExecutorService.execute(() -> { synchronized (ConstantsAndUtils.class) { uploadTemperatureDiagnostics(); } });
                        uploadTemperatureDiagnosticsExecutorService.shutdown();
                    }
                }
            } else if ( messageType.equalsIgnoreCase("BATTERY_CHARGE") ) {
                // This message carries no extras that are read here; only the current value of the
                // static charging flag is reflected.
                if (toolbar != null) {

                    if (ConstantsAndUtils.isCharging) {
                        chargingImageView.setVisibility(View.VISIBLE);
                    } else {
                        chargingImageView.setVisibility(View.GONE);
                    }
                }

            } else if ( messageType.equalsIgnoreCase("device_monitor") ) {
                // The old current value moves to previousBattery before being overwritten, which
                // is what the low-battery check below compares against; with no "battery" extra
                // the current value becomes the not-available string.
                String message = intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");
                if (battery!=null) {
                    //set values of current battery to previous battery
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    //set constantAndUtils current battery value to new battery
                    ConstantsAndUtils.currentBattery = battery;
                }else{
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }
                // set the battery image
                if (toolbar != null) {
                    TextView batteryTextView = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
                    if (battery != null) {
                        // An empty "battery" extra leaves the text as it was and, by the check
                        // below, also the icon.
                        if (!"".equals(battery)) {
                            batteryTextView.setText(battery+"%");
                        }
                    } else {
                        batteryTextView.setText(getString(R.string.temperature_not_available));

                    }

                    // the battery image can only be chosen when a battery value was received
                    if (battery != null && !"".equals(battery)) {
                        // Icon bands: 90 and up full, 60 to below 90 the 80 icon, 30 to below 60
                        // the 50 icon, 20 to below 30 the 20 icon, below 20 empty; for example
                        // "45" gives ic_battery_50. The chosen drawable is also stored so a new
                        // InfoActivity starts with it.
                        if (Float.parseFloat(battery)  >= 90) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_100);
                            ConstantsAndUtils.previousBatteryImageViewDrawable =R.drawable.ic_battery_100;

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
                            ConstantsAndUtils.previousBatteryImageViewDrawable =  R.drawable.ic_battery_0;
                            // The toast only appears while the level is falling: previous "19" and
                            // current "18" shows it, while "18" followed by "18" does not. A
                            // non-numeric previous value, such as an empty string or the
                            // not-available text, makes parseFloat throw, and that is only logged.
                            try{
                                if(Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)){
                                    Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            }catch (Exception ex){
                                SmartLog.e("InfoActivity", "An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }
                //when the current battery has been set we can store the battery diagnostics
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    // Same gating and same single-task executor pattern as the temperature upload,
                    // run after currentBattery has been updated.
                    if (ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                        // call the upload battery diagnostics by executing in a separate thread
                        ExecutorService uploadBatteryDiagnosticsExecutorService = Executors.newSingleThreadExecutor();
                        uploadBatteryDiagnosticsExecutorService.execute(() -> { synchronized (ConstantsAndUtils.class) { uploadBatteryDiagnostics(); } });
                        uploadBatteryDiagnosticsExecutorService.shutdown();
                    }
                }
            } else if ( messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

            } else if ( messageType.equalsIgnoreCase("COMMUNICATION_ERROR") ) {

            }
        }

        /**
         * Stores temperature diagnostics reports to be uploaded to the diagnostics server
         */
        private void uploadTemperatureDiagnostics() {
            // store temperature value in database (diagnostics)
            try {
                // if the temperature value is set and available and the difference to the last value of temperature uploaded
                // to diagnostics server is greater than ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer
                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1)) {
                    // The comparison is strictly greater than the threshold. With a threshold of
                    // 0.5 and a last queued value "20.0", a reading of "20.4" is skipped, while
                    // "20.6" is queued and becomes the new last value. If the stored last value
                    // does not parse, the exception jumps to the catch, which also skips sensor 2
                    // for this call.
                    if (Float.compare(Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                        // json string that needs to be uploaded to server
                        String diagnosticsSensor1Json = ConstantsAndUtils.createDiagnosticsTemperature1Json(context);

                        // store the not uploaded diagnostics report in database
                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsSensor1Json, ConstantsAndUtils.TEMPERATURE1);

                        // set the lastTemperature1ValueUploadedToDiagnosticsServer to current value
                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                    }
                }
                // Sensor 2 is checked on its own against its own last queued value, so one sensor
                // can be queued without the other.
                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2)) {
                    if (Float.compare(Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                        // json string that needs to be uploaded to server
                        String diagnosticsSensor2Json = ConstantsAndUtils.createDiagnosticsTemperature2Json(context);

                        // store the not uploaded diagnostics report in database
                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsSensor2Json, ConstantsAndUtils.TEMPERATURE2);

                        // set the lastTemperature2ValueUploadedToDiagnosticsServer to current value
                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                    }
                }
            } catch(Exception e) {
                // The failure is only printed; because the last queued value was not changed, the
                // next reading is compared against the same baseline.
                e.printStackTrace();
            }
        }



        /**
         * Stores battery diagnostics reports to be uploaded to the diagnostics server
         */
        private void uploadBatteryDiagnostics() {
            // store battery value in database (diagnostics)
            try {
                // store the report only if the difference to the last value of battery uploaded to diagnostics server
                // is greater than ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer

                // json string that needs to be uploaded to server
                String batteryDiagnosticsJson = ConstantsAndUtils.createDiagnosticsBatteryJson(context, ConstantsAndUtils.currentBattery);

                // compare last battery value with the current one
                float currentBatteryPercentageNumber = Float.parseFloat(ConstantsAndUtils.currentBattery);
                // The JSON is built before this comparison, so it is created even when nothing is
                // stored. With a threshold of 5 and a last value "80", a reading of "74"
                // (difference 6) is queued and becomes the new last value, while "76" (difference
                // 4) is not.
                float difference = Math.abs(Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer)-currentBatteryPercentageNumber);

                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " +currentBatteryPercentageNumber+" to last" +
                        " sent value = "+ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);

                // Float.compare(...) > 0 means a difference equal to the threshold is not queued.
                if (Float.compare(difference, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {

                    ConstantsAndUtils.logBatteryForTesting("Difference >  "+ ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending" +
                            " report to diagnostic server: "+batteryDiagnosticsJson);
                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(batteryDiagnosticsJson,ConstantsAndUtils.BATTERY);

                    // set the lastBatteryValueUploadedToDiagnosticsServer to current value
                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                } else {
                    ConstantsAndUtils.logBatteryForTesting("Difference <= "+ ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending" +
                            " report to diagnostic server");
                }

            } catch(Exception e) {
                // A currentBattery holding the not-available text fails to parse here, so no
                // report is queued and the baseline stays unchanged.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop limits view updates to the visible period;
        // the repaint below picks up readings stored in the static fields while this screen was
        // stopped.
        super.onStart();

        // Use LocalBroadcastManager to register
        LocalBroadcastManager.getInstance(this).
                registerReceiver(receiver, new IntentFilter("MESSAGE_DELIVERED"));

        // Empty stored values are skipped, leaving whatever text the view already shows.
        if((!"".equals(ConstantsAndUtils.currentTemperatureSensor1))){
            if(toolbar != null) {
                TextView temperatureSensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
                temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
            }
        }


        if((!"".equals(ConstantsAndUtils.currentTemperatureSensor2))){
            if(toolbar != null) {
                TextView temperatureSensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);
                temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
            }
        }

        // chargingImageView is only assigned in onCreate when the toolbar was found, hence the
        // extra null check.
        if (toolbar != null && chargingImageView != null) {
            if (ConstantsAndUtils.isCharging) {
                chargingImageView.setVisibility(View.VISIBLE);
            } else {
                chargingImageView.setVisibility(View.GONE);
            }
        }

        // Skipped when there is no battery value or it holds the not-available text; the same icon
        // bands as the receiver follow, for example "92" gives ic_battery_100.
        if((!"".equals(ConstantsAndUtils.currentBattery)) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)){
            if(toolbar != null) {


                    TextView batteryTextView = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);

                    batteryTextView.setText(ConstantsAndUtils.currentBattery+"%");
                    if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_100);
                        ConstantsAndUtils.previousBatteryImageViewDrawable =R.drawable.ic_battery_100;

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

                        try{
                            // Same falling-level test as the receiver: the toast shows only when
                            // currentBattery is below previousBattery, and parse failures are only
                            // logged.
                            if(Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)){
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        }catch (Exception ex){
                            SmartLog.e("InfoActivity", "An error occurred trying to notify that the battery is low");
                        }
                    }

            }
        }
    }

    @Override
    public void onStop() {
        // Must mirror the registration in onStart; unregistering a receiver twice, or one that is
        // not registered, makes LocalBroadcastManager do nothing.
        super.onStop();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

}
