/*
 * Hosts a fragment that renders a downloaded document and keeps a toolbar in step with the sensor
 * temperatures, battery level and charging state cached in static fields of ConstantsAndUtils.
 * onCreate passes the launching intent's extras to the fragment and fills the toolbar from the
 * cache. onStart and onResume refresh the toolbar from the cache. A local broadcast receiver,
 * registered in onStart and removed in onStop, writes new readings into both the cache and the
 * toolbar. When diagnostics reporting is on, it also stores temperature and battery readings in
 * the local database, but only if a reading has moved more than a set threshold since the last
 * value stored.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.PdfRenderFragmentForDownloadedDocs;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class PdfRenderActivityForDownloadedDocs extends AppCompatActivity {

    /**
     * Assigned only on first creation. After the activity is recreated the fragment manager
     * restores the fragment, and this field stays null.
     */
    private PdfRenderFragmentForDownloadedDocs documentFragment;


    private Toolbar toolbar;

    /**
     * Cached in onCreate so onResume can update the labels without looking them up again.
     */
    private TextView temperatureSensor1View, temperatureSensor2View, batteryView;

    private ImageView chargingIconView;

    /**
     * Tag passed to SmartLog when the low-battery toast check fails.
     */
    final private String logTag = "PdfRenderActivity";


    private SharedPreferences sharedPreferences;

    /**
     * The activity itself, passed to the diagnostics JSON builders that run on background threads.
     */
    private Context appContext;

    /**
     * Receives the diagnostics records that are not yet uploaded, written from the receiver's
     * background tasks.
     */
    private MainDbDataSource dbDataSource;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that view inflation for this activity goes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide R.id.container for the fragment and the toolbar ids looked up
        // below.
        setContentView(R.layout.general_activity_layout);

        sharedPreferences = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        appContext = this;

        dbDataSource = new MainDbDataSource(this);

        //Keep screen on and show the activity over the lock screen
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Add the rendering fragment
        if (savedInstanceState == null) {
            // Runs only when there is no saved state. On recreation the restored fragment is
            // already attached, and adding another would stack a second copy in the container.
            documentFragment = new PdfRenderFragmentForDownloadedDocs();
            // The fragment gets the launching intent's extras unchanged as its arguments.
            documentFragment.setArguments(getIntent().getExtras());
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container, documentFragment).commit();
        }


        //Setup toolbar
        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        toolbar = myToolbar;
        setSupportActionBar(myToolbar);
        //Battery and charging info
        if (null != toolbar) {
            ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
            // Shows the icon last chosen by the battery thresholds, so the level appears before
            // any new report arrives.
            batteryImageView.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);

            ImageView chargingIconImageView = toolbar.findViewById(R.id.isChargingIV);
            chargingIconView = chargingIconImageView;
            // Charging state comes only from the shared static flag; this screen never computes
            // it.
            if (ConstantsAndUtils.isCharging) {
                chargingIconImageView.setVisibility(View.VISIBLE);
            } else {
                chargingIconImageView.setVisibility(View.GONE);
            }
        }

        //Temperature info
        TextView temperatureSensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View = temperatureSensor1TextView;
        temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
        // In colour-only mode the first sensor's reading and the temperature icon are hidden. If
        // the preference has never been written, COLOR_ONLY_APP_MODE is the default.
        if (sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE)) {
            temperatureSensor1TextView.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1TextView.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        TextView temperatureSensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View = temperatureSensor2TextView;
        temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
        // The second sensor and its separator are shown only in debug builds that are not in demo
        // mode. Otherwise they keep the visibility set in the layout.
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
            temperatureSensor2TextView.setVisibility(View.VISIBLE);
        }


        //Get last received battery value
        TextView batteryTextView = toolbar.findViewById(R.id.batteryTV);
        batteryView = batteryTextView;
        // An empty string means no battery reading has arrived yet, so the label keeps its layout
        // text. A cached "85" is shown as "85%".
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
        }


        // The title is set on a custom TextView in the toolbar, not through the action bar's own
        // title.
        if (getSupportActionBar() != null) {
            ((TextView) findViewById(R.id.toolbarTitle)).setText(getResources().getString(R.string.title_doc_downloads_activity));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu is inflated, so the options menu stays empty while Up navigation still works.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                // Up closes this screen and returns to whatever activity is below it in the back
                // stack.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Re-reads the cache on every resume, because readings may have changed while another
        // screen was in front.
        temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
        temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");
        }

    }

    @Override
    public void onStart() {
        // Paired with the unregister in onStop, so broadcasts update this screen only while it is
        // visible. The cache refresh below picks up whatever changed while it was stopped.
        super.onStart();
        // Register to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));

        //Temperature
        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
            // Empty cached temperatures are skipped, so the label keeps its last text.
            if (null != toolbar)
                ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(ConstantsAndUtils.currentTemperatureSensor1);
        }

        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
            if (null != toolbar)
                ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV)).setText(ConstantsAndUtils.currentTemperatureSensor2);
        }

        //Charging
        if (null != toolbar) {
            // chargingIconView is set only if onCreate found a toolbar, hence the second null
            // check.
            if (null != chargingIconView) {
                if (ConstantsAndUtils.isCharging) {
                    chargingIconView.setVisibility(View.VISIBLE);
                } else {
                    chargingIconView.setVisibility(View.GONE);
                }
            }

        }

        //Battery
        if (!"".equals(ConstantsAndUtils.currentBattery) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
            // The guard above leaves out the empty and not-available values, so the parseFloat
            // calls below see only real readings.
            if (null != toolbar) {
                TextView batteryTextView = ((TextView) toolbar.findViewById(R.id.batteryTV));
                ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
                batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
                //Update battery icon
                if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90) {
                    // Thresholds apply from the top down: at least 90 shows the full icon, at
                    // least 60 the 80 icon, at least 30 the 50 icon, at least 20 the 20 icon, and
                    // anything lower the empty icon. For example, "45" selects ic_battery_50.
                    batteryImageView.setImageResource(R.drawable.ic_battery_100);
                    // Each branch saves its drawable so onCreate can restore the same icon on the
                    // next screen.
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
                        // The low-battery toast appears only while the level is falling. Previous
                        // "18" and current "15" show it; a repeated "15" does not. If the previous
                        // value is empty or not numeric, parseFloat throws and the failure is only
                        // logged.
                        if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                            Toast.makeText(getApplicationContext(), R.string.battery_low,
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        SmartLog.e(logTag,"An error occurred trying to notify that the battery is low");
                    }
                }


            }
        }

    }

    @Override
    public void onStop() {
        // Without this, the manager would keep a reference to the stopped activity and keep
        // updating its views.
        super.onStop();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }



    // Handling the received Intents for Temperature Report etc.
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The message type picks the branch below. The comparisons ignore case.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                //Temperature report

                String temperatureSensor100CommandProtocol = intent.getStringExtra("content");
                String sensor1Temperature = intent.getStringExtra("temperature1");
                String sensor2Temperature = intent.getStringExtra("temperature2");

                //Store the latest temperature values
                ConstantsAndUtils.currentTemperatureSensor1 = sensor1Temperature;
                // Written to the static cache so onStart, onResume and other screens show the same
                // readings.
                ConstantsAndUtils.currentTemperatureSensor2 = sensor2Temperature;


                //Update Toolbar values
                if (null != toolbar) {
                    TextView temperature1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperature1TextView.setText(sensor1Temperature);


                    TextView temperature2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperature2TextView.setText(sensor2Temperature);

                    // Uses the same debug-and-not-demo rule as onCreate for the second sensor.
                    if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                        ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
                        temperature2TextView.setVisibility(View.VISIBLE);
                    }

                }

                //Update database with diagnostics reading if it has changed
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND && ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {

                    // The database write runs on a background thread. It reads the cached
                    // temperatures when it runs, not when this message arrived.
                    AsyncTask<Void, Void, Void> addTemperatureToDb = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                //Only save the temperatures if the values have changed
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1)) {
                                    // Example: current "25.0" and last stored "23.5" give a
                                    // difference of 1.5. Float.compare(...) > 0 stores the record
                                    // only if that is strictly greater than the minimum.
                                    float temperatureDifference = Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer));
                                    if(Float.compare(temperatureDifference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        String temperature100Json = ConstantsAndUtils.createDiagnosticsTemperature1Json(appContext);
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temperature100Json, ConstantsAndUtils.TEMPERATURE1);
                                        // The baseline moves only when a record is stored, so slow
                                        // drift adds up. With a minimum of 1, readings 23.5, 24.0
                                        // and 24.6 store once, at 24.6 (difference 1.1).
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                                    }
                                }

                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2)) {
                                    float temperatureDifference = Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer));
                                    if(Float.compare(temperatureDifference,ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        String temperature200Json = ConstantsAndUtils.createDiagnosticsTemperature2Json(appContext);
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temperature200Json, ConstantsAndUtils.TEMPERATURE2);
                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                                    }
                                }


                            } catch (Exception e) {
                                // Any parse failure, such as a non-numeric last stored value,
                                // skips storing for this message.
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {


                        }


                    };

                    addTemperatureToDb.execute();
                }


            } else if (messageType.equalsIgnoreCase("BATTERY_CHARGE")) {
                //Update the charging icon

                if (null != toolbar) {
                    // This message's extras are not read; the icon follows the shared charging
                    // flag as it stands now.
                    if(ConstantsAndUtils.isCharging) {
                        chargingIconView.setVisibility(View.VISIBLE);
                    } else {
                        chargingIconView.setVisibility(View.GONE);
                    }
                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                //Device monitor report with the battery level

                String batteryString100CommandProtocol = intent.getStringExtra("content");
                // A missing battery extra still shifts the previous value. The current value then
                // becomes the not-available string, which later parsing rejects.
                String batteryValue = intent.getStringExtra("battery");


                if (batteryValue != null) {
                    //Update constant labels
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = batteryValue;
                } else {
                    //Update constant labels
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }

                if (null != toolbar) {
                    //Update toolbar battery icon
                    TextView batteryTextView = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
                    if (batteryValue != null) {
                        // An empty value leaves the label unchanged. A null value shows the
                        // not-available text.
                        if (!"".equals(batteryValue)) {
                            batteryTextView.setText(batteryValue + "%");
                        }
                    } else {
                        batteryTextView.setText(getString(R.string.temperature_not_available));
                    }
                    //Update battery icon
                    if (batteryValue != null && !"".equals(batteryValue)) {
                        // Same thresholds as in onStart, applied to the value just received.
                        if (Float.parseFloat(batteryValue) >= 90) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_100);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                        } else if (Float.parseFloat(batteryValue) >= 60) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_80);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                        } else if (Float.parseFloat(batteryValue) >= 30) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_50);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                        } else if (Float.parseFloat(batteryValue) >= 20) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_20);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                        } else {
                            batteryImageView.setImageResource(R.drawable.ic_battery_0);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                            try {
                                // Compares the two values just shifted above. Going from 19 to 17
                                // shows the toast; a first reading, with the previous value empty,
                                // throws and is only logged.
                                if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                    Toast.makeText(getApplicationContext(), R.string.battery_low,
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                SmartLog.e(logTag,"An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }

                //Update database with diagnostics reading if it has changed
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND && ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {

                    // Captured now, so later messages that change currentBattery before the task
                    // runs do not change what this task compares and stores.
                    final String batteryToStore = ConstantsAndUtils.currentBattery;
                    AsyncTask<Void, Void, Void> addBatteryStatusToDb = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // The JSON is built before the threshold check, so it is built
                                // even when nothing is stored.
                                String batteryJson = ConstantsAndUtils.createDiagnosticsBatteryJson(appContext, batteryToStore);

                                float receivedCurrentBattery = Float.parseFloat(batteryToStore);
                                // Example: last stored "80" and received "74" give 6. This is
                                // stored only if 6 is strictly above
                                // minBatteryPercentageToUploadToDiagnosticsServer. The
                                // not-available string fails parseFloat and stores nothing.
                                float batteryDifference = Math.abs(Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer) - receivedCurrentBattery);
                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = "+receivedCurrentBattery+ " to last sent value = "+ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer );
                                if (Float.compare(batteryDifference, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0 ) {
                                    ConstantsAndUtils.logBatteryForTesting("Difference >  "+ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer+ " so sending report to diagnostic server: "+ batteryJson);
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(batteryJson, ConstantsAndUtils.BATTERY);
                                    // The baseline advances only on a store, as it does for the
                                    // temperatures.
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = batteryToStore;
                                }else {
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= "+ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer+ " so NOT sending report to diagnostic server");
                                }
                            } catch (Exception e) {
                                // Parse or database failures are printed and dropped, so the
                                // baseline stays at the last stored value.
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {


                        }


                    };

                    addBatteryStatusToDb.execute();

                }


            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {


            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {

			}
        }
    };

}
