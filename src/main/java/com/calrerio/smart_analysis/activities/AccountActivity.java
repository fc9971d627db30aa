/*
 * Hosts the account fragment under a custom toolbar that shows sensor temperatures, battery
 * percentage and a charging icon, all read from static fields in ConstantsAndUtils that other code
 * also reads and writes. onCreate builds the toolbar from those shared values, and onResume and
 * onStart refresh it. onStart registers a local broadcast receiver that onStop unregisters, so
 * updates arrive only while the activity is started. The "thermo_monitor" and "device_monitor"
 * messages write new readings into the shared fields and update the toolbar. When two diagnostics
 * flags are set, they also start a one-shot background thread that stores a report in the database
 * only if the reading has moved more than a threshold from the last stored value.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.AccountFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.*;
import static java.lang.Math.abs;

public class AccountActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * Toolbar views kept as fields so onCreate, onResume and the receiver can update them after
     * the first lookup.
     */
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    private ImageView chargingIconView;

    /**
     * The activity itself, passed to the database handler and to the diagnostics JSON builders
     * that run on a background thread.
     */
    private Context context;
    private MainDbDataSource dbDataSource;
    private SharedPreferences sharedPreferences;

    private AccountFragment accountFragment;

    private final String logTag = "AccountActivity";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that views inflated by this activity pass through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must supply R.id.container for the fragment and the toolbar ids looked up
        // below, or the later findViewById calls return null.
        setContentView(R.layout.general_activity_layout);

        sharedPreferences = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        context = AccountActivity.this; //Set the context
        // A new database handler for each activity instance; the store methods use it from the
        // executor threads.
        dbDataSource = new MainDbDataSource(context); //Set the database handler

        //Keep the screen on and show the activity over the lock screen
        Window window = this.getWindow();

        // These flags make the account screen stay on and appear over the lock screen while it is
        // in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        accountFragment = new AccountFragment();
        // Adds the account fragment into the container from the layout.
        getSupportFragmentManager().beginTransaction().add(R.id.container, accountFragment).commit();

        //Set a toolbar which will replace the action bar.
        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            ImageView picView = toolbar.findViewById(R.id.batteryIV);
            // Restores the battery icon that the banding logic last chose, so the toolbar shows a
            // level before any new reading arrives.
            picView.setImageResource(previousBatteryImageViewDrawable);

            chargingIconView = toolbar.findViewById(R.id.isChargingIV);
            // isCharging is a shared flag set outside this class; this only mirrors it on the
            // icon.
            if (isCharging) {
                chargingIconView.setVisibility(View.VISIBLE);
            }
            else {
                chargingIconView.setVisibility(View.GONE);
            }
        }

        //Temperature and Battery
        temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(currentTemperatureSensor1);

        // In color-only mode, sensor 1's text and the infrared icon are hidden.
        // COLOR_ONLY_APP_MODE is the default when the preference was never saved.
        if(sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), COLOR_ONLY_APP_MODE)) {
            temperatureSensor1View.setVisibility(View.GONE);
            View infraredImage = toolbar.findViewById(R.id.temperatureIV);
            infraredImage.setVisibility(View.GONE);
        }
        else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            View infraredImage = toolbar.findViewById(R.id.temperatureIV);
            infraredImage.setVisibility(View.VISIBLE);
        }

        //Get the temperature from sensor 2
        temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(currentTemperatureSensor2);
        // The second sensor and its separator become visible only in debug mode outside demo mode;
        // otherwise they keep the visibility from the layout.
        if(DEBUG_MODE && !DEMO_MODE) {
            TextView temperatureSensor2Separator = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            temperatureSensor2Separator.setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        batteryView = toolbar.findViewById(R.id.batteryTV);
        // An empty currentBattery means no reading has been received yet, so the layout's text
        // stays. A reading of "85" is shown as "85%", since %% escapes the percent sign.
        if(!"".equals(currentBattery)) {
            batteryView.setText(String.format("%s%%", currentBattery));
        }

        //Set the toolbar title
        if (getSupportActionBar() != null) {
            TextView toolbarTitle = this.findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.account_section_title));

            // With home-as-up enabled, the toolbar's back arrow arrives as android.R.id.home in
            // onOptionsItemSelected.
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is enabled but has no
        // items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes this screen and returns to whatever activity started it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unlike onStart, this sets both temperatures even when they are empty strings.
        temperatureSensor1View.setText(currentTemperatureSensor1);

        temperatureSensor2View.setText(currentTemperatureSensor2);

        if(!"".equals(currentBattery)) {
            batteryView.setText(String.format("%s%%", currentBattery));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration here is paired with unregistering in onStop. The action string must match
        // the one the senders broadcast with.
        LocalBroadcastManager.getInstance(this).registerReceiver((messageReceiver),
                new IntentFilter("MESSAGE_DELIVERED")
        );

        // Looks the view up again by id; it is the same view held in the field, and the update is
        // skipped while no reading exists.
        if(!"".equals(currentTemperatureSensor1) && toolbar != null) {
            TextView temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
            temperatureSensor1View.setText(currentTemperatureSensor1);
        }

        if(!"".equals(currentTemperatureSensor2) && toolbar != null) {
            TextView temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
            temperatureSensor2View.setText(currentTemperatureSensor2);
        }

        if(toolbar != null && chargingIconView != null) {
            if (isCharging) {
                chargingIconView.setVisibility(View.VISIBLE);
            }
            else {
                chargingIconView.setVisibility(View.GONE);
            }
        }

        if (!"".equals(currentBattery) && toolbar != null) {
            TextView batteryView = toolbar.findViewById(R.id.batteryTV);
            ImageView picView = toolbar.findViewById(R.id.batteryIV);
            batteryView.setText(String.format("%s%%", currentBattery));

            // The device_monitor handler stores this resource string in currentBattery when a
            // message has no battery extra. It is checked first because Float.parseFloat would
            // throw on it.
            if (getString(R.string.temperature_not_available).equals(currentBattery)) {
                // No reading to band, so the icon keeps its last state.
            }
            else if (Float.parseFloat(currentBattery) >= 90) {
                picView.setImageResource(R.drawable.ic_battery_100);
                // Remembered in the shared field so the next onCreate restores this icon.
                previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
            }
            else if (Float.parseFloat(currentBattery) >= 60) {
                // The bands are tested from the top, so the first match wins: "75" fails the 90
                // test, passes the 60 test and gets the 80 icon.
                picView.setImageResource(R.drawable.ic_battery_80);
                previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
            }
            else if (Float.parseFloat(currentBattery) >= 30) {
                picView.setImageResource(R.drawable.ic_battery_50);
                previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
            }
            else if (Float.parseFloat(currentBattery) >= 20) {
                picView.setImageResource(R.drawable.ic_battery_20);
                previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
            }
            else {
                // Below 20 percent, the empty icon is shown.
                picView.setImageResource(R.drawable.ic_battery_0);
                previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                try {
                    // The low-battery toast appears only when the level fell since the previous
                    // reading: previous 18 and current 15 shows it, equal values do not. A
                    // previousBattery that does not parse, such as an empty string, is caught and
                    // logged.
                    if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                        Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                    }
                }
                catch(Exception ex) {
                    SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                }
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so it can touch the
     * toolbar views directly.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            // The message type selects the branch, compared without regard to case.
            String messageDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (messageDelivered.equalsIgnoreCase("thermo_monitor")) {
                String response = intent.getStringExtra("content");
                String temperatureSensor1 = intent.getStringExtra("temperature1");
                String temperatureSensor2 = intent.getStringExtra("temperature2");


                // The shared fields are written before the views, so onResume, onStart and the
                // diagnostics task see the new values even when the toolbar is null.
                ConstantsAndUtils.currentTemperatureSensor1 = temperatureSensor1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperatureSensor2;

                if (toolbar != null) {
                    TextView temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureSensor1View.setText(temperatureSensor1);

                    TextView temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureSensor2View.setText(temperatureSensor2);

                    // This repeats onCreate's debug-only reveal of sensor 2, in case the views
                    // were reset.
                    if(DEBUG_MODE && !DEMO_MODE) {
                        TextView temperatureSensor2Separator = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        temperatureSensor2Separator.setVisibility(View.VISIBLE);
                        temperatureSensor2View.setVisibility(View.VISIBLE);
                    }
                }

                //Store temperature diagnostics
                if(SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND && DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                    // A fresh single-thread executor for each message. shutdown still lets the
                    // queued task finish, and then the thread ends. The task reads the shared
                    // fields when it runs, not the values captured here.
                    ExecutorService executor = Executors.newSingleThreadExecutor();

                    executor.execute(() -> storeTemperatureDiagnostics());

                    executor.shutdown();
                }
            }
            else if(messageDelivered.equalsIgnoreCase("BATTERY_CHARGE")) {
                if (toolbar != null) {
                    // This message carries no extras; it only reflects the isCharging flag set
                    // elsewhere.
                    if (isCharging) {
                        chargingIconView.setVisibility(View.VISIBLE);
                    } else {
                        chargingIconView.setVisibility(View.GONE);
                    }
                }

            }
            else if (messageDelivered.equalsIgnoreCase("device_monitor")) {
                String response = intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");

                if(battery != null) {
                    // Shifting the old value into previousBattery is what the low-battery toast
                    // compares against.
                    previousBattery = currentBattery;
                    currentBattery = battery;
                }
                else {
                    previousBattery = currentBattery;
                    // A missing battery extra is stored as the not-available string, which onStart
                    // recognizes and skips when banding.
                    currentBattery = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    TextView batteryView = toolbar.findViewById(R.id.batteryTV);
                    ImageView picView = toolbar.findViewById(R.id.batteryIV);

                    // An empty battery string leaves the displayed text unchanged, while a missing
                    // one shows the not-available text.
                    if(battery != null) {
                        if (!"".equals(battery)) {
                            batteryView.setText(String.format("%s%%", battery));
                        }
                    }
                    else {
                        batteryView.setText(getString(R.string.temperature_not_available));
                    }

                    if (battery == null || "".equals(battery)) {
                        // No reading to band, so the icon keeps its last state.
                    }
                    else if (Float.parseFloat(battery) >= 90) {
                        picView.setImageResource(R.drawable.ic_battery_100);
                        previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                    }
                    else if (Float.parseFloat(battery) >= 60) {
                        picView.setImageResource(R.drawable.ic_battery_80);
                        previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                    }
                    else if (Float.parseFloat(battery) >= 30) {
                        picView.setImageResource(R.drawable.ic_battery_50);
                        previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                    }
                    else if (Float.parseFloat(battery) >= 20) {
                        picView.setImageResource(R.drawable.ic_battery_20);
                        previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                    }
                    else {
                        // Same banding as onStart, but here it is applied to the raw extra rather
                        // than the shared field.
                        picView.setImageResource(R.drawable.ic_battery_0);
                        previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                        try {
                            // The shared fields were just set from this message, so this compares
                            // the new reading with the one before it. For example, 19 followed by
                            // 15 shows the toast.
                            if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        }
                        catch(Exception ex) {
                            SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                        }
                    }

                }

                //Store battery diagnostics
                if(SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND && DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                    // Same one-shot executor pattern as for temperatures, so the database write
                    // stays off the main thread.
                    ExecutorService executor = Executors.newSingleThreadExecutor();

                    executor.execute(() -> storeBatteryDiagnostics());

                    executor.shutdown();
                }
            }
            else if (messageDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
            }
            else if (messageDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")) {
            }
        }
    };

    /**
     * Runs on an executor thread. For each sensor with a real reading, it parses the current value
     * and the last stored value and stores a report only when their absolute difference is
     * strictly above the threshold. For example, last 36.5 and current 37.2 with a threshold of
     * 0.5 gives 0.7, so a report is stored.
     */
    private void storeTemperatureDiagnostics() {
        try {
            if(!"".equals(currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(currentTemperatureSensor1)) {
                // Float.compare(...) > 0 requires a strictly greater difference, so a change
                // exactly equal to the threshold stores nothing. If parsing fails here, control
                // jumps to the catch and sensor 2 is not checked on this run.
                if (Float.compare(abs((Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer))), minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {

                    //Build the temperature diagnostics report for Sensor 1
                    String temperatureDiagnosticsReport = ConstantsAndUtils.createDiagnosticsTemperature1Json(context);

                    //Store the diagnostics to be able to Resend it later if required
                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temperatureDiagnosticsReport, ConstantsAndUtils.TEMPERATURE1);

                    // Moves the baseline only after storing, so small drifts add up until they
                    // cross the threshold.
                    ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                }
            }

            if(!"".equals(currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(currentTemperatureSensor2)) {
                // The same test for sensor 2, against its own baseline.
                if (Float.compare(abs((Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer))), minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {

                    //Build the temperature diagnostics report for Sensor 2
                    String temperatureDiagnosticsReport = ConstantsAndUtils.createDiagnosticsTemperature2Json(context);

                    //Store the diagnostics to be able to Resend it later if required
                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temperatureDiagnosticsReport, ConstantsAndUtils.TEMPERATURE2);

                    ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                }
            }
        }
        catch (Exception e) {
            // Failures are printed and swallowed; nothing reaches the main thread.
            e.printStackTrace();
        }
    }

    /**
     * Stores a battery report when the level has moved more than
     * minBatteryPercentageToUploadToDiagnosticsServer from the last stored value. The report is
     * built before the check, so it is created even when it is not stored.
     */
    private void storeBatteryDiagnostics() {
        try {
            //Build the battery diagnostics report
            String batteryDiagnosticsReport = ConstantsAndUtils.createDiagnosticsBatteryJson(context, currentBattery);

            // If currentBattery is empty or the not-available string, parsing throws and the catch
            // skips storing.
            float currentBatteryValue = Float.parseFloat(currentBattery);
            // For example, last stored 80 and current 74 gives a difference of 6. With a threshold
            // of 5, that is stored and 74 becomes the new baseline.
            float differenceFromLastValue = Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer) - currentBatteryValue;
            differenceFromLastValue = abs(differenceFromLastValue);

            logBatteryForTesting("Comparing current battery = " + currentBatteryValue + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);

            // As with temperatures, a difference equal to the threshold is not stored.
            if (Float.compare(differenceFromLastValue, minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
                logBatteryForTesting("Difference >  " + minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + batteryDiagnosticsReport);

                //Store the diagnostics to be able to Resend it later if required
                dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(batteryDiagnosticsReport, ConstantsAndUtils.BATTERY);

                // The shared field is re-read here rather than using the parsed value, so a
                // reading that arrived since parsing becomes the baseline.
                ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
            }
            else {
                logBatteryForTesting("Difference <= " + minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");
            }
        }
        catch (Exception e) {
            // Exceptions, including database failures, are printed and dropped, and the baseline
            // stays unchanged.
            e.printStackTrace();
        }
    }

}
