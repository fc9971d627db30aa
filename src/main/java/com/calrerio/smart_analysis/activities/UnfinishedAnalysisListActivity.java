/*
 * Hosts the fragment that lists unfinished analyses, under a toolbar showing temperature readings,
 * battery level and charging state, and keeps that toolbar current from local "MESSAGE_DELIVERED"
 * broadcasts. Readings are kept in static fields of ConstantsAndUtils, so a new instance can
 * repaint the last known values in onCreate and onStart before any new broadcast arrives. The
 * receiver is registered in onStart and removed in onStop, so it only gets updates while the
 * screen is visible. When diagnostics reporting is on, a large enough change in temperature or
 * battery is queued in the database on a background task. The menu can delete all unfinished
 * experiments after a confirmation, and both back and up unregister the fragment's receivers
 * before leaving.
 */
package com.calrerio.smart_analysis.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.UnfinishedAnalysisListFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class UnfinishedAnalysisListActivity extends AppCompatActivity {

    /**
     * Log tag passed to SmartLog for errors raised in this activity.
     */
    private final String tag = "UnfinishedAnalysisListActivity";

    /**
     * Stays null until onCreate looks it up; the receiver and onStart check it before reaching
     * into toolbar views.
     */
    private Toolbar toolbar = null;
    /**
     * Created in onCreate; back and up navigation use this reference to unregister the fragment's
     * receivers before the activity finishes.
     */
    private UnfinishedAnalysisListFragment analysisListFragment;
    private TextView temperatureSensor1TextView, temperatureSensor2TextView, batteryTextView;
    /**
     * Assigned in onCreate only when the toolbar was found; the receiver and onStart show or hide
     * it from the static charging flag.
     */
    private ImageView chargingImageView;
    private SharedPreferences sharedPreferences;
    /**
     * Opened in onCreate; used by the background tasks to queue diagnostics and by the delete-all
     * dialog.
     */
    private MainDbDataSource dataSource;
    /**
     * Set to this activity in onCreate and handed to the diagnostics JSON builders from background
     * threads.
     */
    Context context;

    /**
     * Dispatches on the "MESSAGE_TYPE_DELIVERED" extra, compared case-insensitively; each handled
     * branch first updates the shared static values, then the toolbar views when the toolbar
     * exists.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgTypeDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if(msgTypeDelivered.equalsIgnoreCase("thermo_monitor")){
                // The result is discarded; this branch reads only the two temperature extras.
                intent.getStringExtra("content");
                final String temperature1 = intent.getStringExtra("temperature1");
                final String temperature2 = intent.getStringExtra("temperature2");

                // Stored statically so later instances can show them in onCreate and onStart, and
                // so the background task below reads them.
                ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperature2;
                if(toolbar != null) {
                    TextView temperatureSensor1TextView = ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV));
                    temperatureSensor1TextView.setText(temperature1);

                    TextView temperatureSensor2TextView = ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV));
                    temperatureSensor2TextView.setText(temperature2);
                    // The second sensor and its separator are made visible only when debug mode is
                    // on and demo mode is off; otherwise their visibility is left as the layout
                    // sets it.
                    if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                        TextView temperatureSensorSeparatorTextView = ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV));
                        temperatureSensorSeparatorTextView.setVisibility(View.VISIBLE);
                        temperatureSensor2TextView.setVisibility(View.VISIBLE);
                    }
                }
                // Diagnostics are built and written to the database on a background task rather
                // than inside onReceive.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                String temperature1Value = ConstantsAndUtils.currentTemperatureSensor1;
                                // Empty readings and the not-available text are skipped, so
                                // parseFloat is never handed them here.
                                if(!"".equals(temperature1Value) &&
                                        !getString(R.string.temperature_not_available).equals(temperature1Value)){
                                    float currentTemperature1 = Float.parseFloat(temperature1Value);
                                    // The last uploaded value must also parse; both sensors share
                                    // one try, so an exception in the sensor 1 check also skips
                                    // the sensor 2 check.
                                    float previousTemperature1 = Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer);
                                    float temperatureDifference = Math.abs(currentTemperature1 - previousTemperature1);
                                    // Only a change strictly greater than the threshold is stored.
                                    // With a threshold of 0.5 and a last uploaded 20.0, a reading
                                    // of 20.4 gives 0.4 and stores nothing, while 20.6 gives 0.6
                                    // and is stored.
                                    if(Float.compare(temperatureDifference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        String temp1DiagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature1Json(UnfinishedAnalysisListActivity.this.context);
                                        dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temp1DiagnosticsJson, ConstantsAndUtils.TEMPERATURE1);
                                        // The baseline moves only when a report is stored, so slow
                                        // drift adds up against the last uploaded value until it
                                        // crosses the threshold.
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = temperature1Value;
                                    }
                                }
                                String temperature2Value = ConstantsAndUtils.currentTemperatureSensor2;
                                if(!"".equals(temperature2Value) &&
                                        !getString(R.string.temperature_not_available).equals(temperature2Value)){
                                    float currentTemperature2 = Float.parseFloat(temperature2Value);
                                    float previousTemperature2 = Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer);
                                    float temperatureDifference = Math.abs(currentTemperature2 - previousTemperature2);
                                    // Same rule as sensor 1, with its own baseline, so each sensor
                                    // is reported independently.
                                    if(Float.compare(temperatureDifference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        String temp2DiagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature2Json(UnfinishedAnalysisListActivity.this.context);
                                        dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temp2DiagnosticsJson, ConstantsAndUtils.TEMPERATURE2);
                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = temperature2Value;
                                    }
                                }

                            } catch (Exception e) {
                                // Failures are only printed; nothing is retried or reported back
                                // to the receiver.
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    }.execute();
                }

            } else if(msgTypeDelivered.equalsIgnoreCase("BATTERY_CHARGE")) {
                // Only the icon changes here; the charging state is read from the static
                // ConstantsAndUtils.isCharging flag, not from this intent.
                if(toolbar != null) {
                    if(ConstantsAndUtils.isCharging){
                        chargingImageView.setVisibility(View.VISIBLE);
                    } else {
                        chargingImageView.setVisibility(View.GONE);
                    }
                }
            } else if (msgTypeDelivered.equalsIgnoreCase("device_monitor")) {
                // The result is discarded; only the "battery" extra is used.
                intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");
                if(battery != null){
                    // previousBattery is shifted on every device broadcast, so the low-battery
                    // toast below compares against the reading just before this one.
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = battery;
                } else {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    // A missing extra sets the current battery to the not-available text, which
                    // later numeric parses of currentBattery cannot read.
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }
                if(toolbar != null) {
                    TextView batteryTextView = ((TextView) toolbar.findViewById(R.id.batteryTV));
                    ImageView batteryImageView = ((ImageView) toolbar.findViewById(R.id.batteryIV));
                    if (battery != null) {
                        // An empty value leaves the previous battery text on screen.
                        if(!"".equals(battery)) {
                            batteryTextView.setText(battery + "%");
                        }
                    } else {
                        batteryTextView.setText(getString(R.string.temperature_not_available));
                    }
                    if (battery != null && !"".equals(battery)) {
                        // Bands are checked top-down: 90 and up, 60 and up, 30 and up, 20 and up,
                        // else empty. For "45", the 90 and 60 checks fail and the 30 check passes,
                        // so ic_battery_50 is shown.
                        if(Float.parseFloat(battery) >= 90){
                            batteryImageView.setImageResource(R.drawable.ic_battery_100);
                            // Remembered statically so onCreate of a new instance starts from the
                            // same icon.
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                        } else if(Float.parseFloat(battery) >= 60){
                            batteryImageView.setImageResource(R.drawable.ic_battery_80);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                        } else if(Float.parseFloat(battery) >= 30){
                            batteryImageView.setImageResource(R.drawable.ic_battery_50);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                        } else if(Float.parseFloat(battery) >= 20){
                            batteryImageView.setImageResource(R.drawable.ic_battery_20);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                        } else {
                            batteryImageView.setImageResource(R.drawable.ic_battery_0);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                            // notify that battery is low
                            try {
                                // The toast shows only when the level fell since the last
                                // broadcast: 18 after 19 shows it, but 18 after 18 or after 15
                                // does not. A previous value that is not numeric goes to the catch
                                // and is only logged.
                                if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                    Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                SmartLog.e(tag, "An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }

                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    new AsyncTask<Void, Void, Void>() {
                        // Set in doInBackground; the later log line prints it as the report body.
                        String diagnoticsJson;

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // The JSON is built before the threshold check, from the static
                                // current battery.
                                diagnoticsJson = ConstantsAndUtils.createDiagnosticsBatteryJson(UnfinishedAnalysisListActivity.this.context, ConstantsAndUtils.currentBattery);
                                // If the current battery is the not-available text, this parse
                                // throws, the catch below prints it, and nothing is stored.
                                float batteryToUse = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                float batteryDifference = Math.abs(Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer) - batteryToUse);
                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + batteryToUse + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                // With a threshold of 3 and a last uploaded 80, a reading of 76
                                // gives 4 and is stored, moving the baseline to 76; a following 74
                                // gives 2 and is not stored.
                                if(Float.compare(batteryDifference, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
                                    ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + diagnoticsJson);
                                    dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnoticsJson, ConstantsAndUtils.BATTERY);
                                    // The baseline moves only on a stored report, as for
                                    // temperatures.
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                } else {
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");

                                }
                            } catch (Exception e) {
                                // Failures are only printed; the receiver does not learn of them.
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    }.execute();
                }
            } else if(msgTypeDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")){

            } else if(msgTypeDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")){

            }
        }
    };


    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with ViewPump so that views inflated by this activity pass
        // through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    public void onBackPressed() {
        if (analysisListFragment != null) {
            // Done before super.onBackPressed so the fragment stops receiving broadcasts as the
            // activity leaves.
            analysisListFragment.unregisterReceivers();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the toolbar, its status views, the title view and the container
        // looked up below.
        setContentView(R.layout.homepage_activity);

        // Private preference file; it holds the color-only mode toggle read below.
        sharedPreferences = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        this.context = this;

        this.dataSource = new MainDbDataSource(this);

        // Keeps the screen on and lets this screen show over, and dismiss, the lock screen,
        // turning the display on when it opens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // setup toolbar
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        if (this.toolbar != null) {
            // set battery status
            ImageView imageView = ((ImageView) this.toolbar.findViewById(R.id.batteryIV));
            // Starts from the icon stored by the last battery update, before any broadcast reaches
            // this instance.
            imageView.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
            chargingImageView = (ImageView) this.toolbar.findViewById(R.id.isChargingIV);
            if(ConstantsAndUtils.isCharging){
                chargingImageView.setVisibility(View.VISIBLE);
            } else {
                chargingImageView.setVisibility(View.GONE);

            }
        }
        temperatureSensor1TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        // Shows the last stored reading, which may be empty before any broadcast has arrived.
        temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);

        // In color-only mode, which defaults to COLOR_ONLY_APP_MODE when the preference is unset,
        // the temperature text and icon are hidden.
        if(sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE)){
            temperatureSensor1TextView.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1TextView.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        temperatureSensor2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
        // Same debug-only rule as the receiver for the second sensor and its separator.
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            TextView temperatureSensorSeparatorTextView = ((TextView) this.toolbar.findViewById(R.id.temperatureSensorSeparatorTV));
            temperatureSensorSeparatorTextView.setVisibility(View.VISIBLE);
            temperatureSensor2TextView.setVisibility(View.VISIBLE);
        }
        batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
        // With no stored battery value, the layout's own text stays.
        if(!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
        }

        if (getSupportActionBar() != null) {
            // The title goes into a custom TextView in the layout; the action bar also gets the up
            // arrow enabled.
            TextView titleTextView = ((TextView) findViewById(R.id.toolbarTitle));
            titleTextView.setText(getResources().getString(R.string.partial_analysis));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // Added to R.id.container; this field is the reference back and up use to unregister its
        // receivers.
        analysisListFragment = new UnfinishedAnalysisListFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, analysisListFragment).commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the delete_all item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.unfinished_analysis_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Asks for confirmation first; "no" only closes the dialog and leaves the data
            // untouched.
            case R.id.delete_all:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setMessage(R.string.confirm_delete_all_analysis)
                        .setPositiveButton(R.string.dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Deletes every unfinished experiment, then closes the
                                        // screen so the emptied list is not shown.
                                        dataSource.deleteAllUnfinishedExperiments();
                                        finish();
                                    }
                                }).setNegativeButton(R.string.dialog_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                // Returning true marks the item as handled, so super is not called for it.
                return true;
            // Up does the same receiver cleanup as back, then finishes instead of navigating to a
            // parent activity.
            case android.R.id.home:
                if (analysisListFragment != null) {
                    analysisListFragment.unregisterReceivers();
                }
                finish();
                return true;
            default:
                // Other items fall through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; broadcasts sent while stopped are missed, so the
        // steps below repaint from the static values to catch up.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));
        // temperature1
        if(!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
            if(toolbar != null) {
                TextView temperatureTextView = ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV));
                temperatureTextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
            }
        }
        // temperature2
        if(!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
            if(toolbar != null) {
                TextView temperatureTextView = ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV));
                temperatureTextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
            }
        }
        // battery charge
        if(toolbar != null && chargingImageView != null) {
            if (ConstantsAndUtils.isCharging) {
                chargingImageView.setVisibility(View.VISIBLE);
            } else {
                chargingImageView.setVisibility(View.GONE);
            }
        }
        // battery level
        if(!"".equals(ConstantsAndUtils.currentBattery) &&
                !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
            if(toolbar != null) {
                TextView batteryTextView = ((TextView) toolbar.findViewById(R.id.batteryTV));
                ImageView batteryImageView = ((ImageView) toolbar.findViewById(R.id.batteryIV));
                batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
                // Same bands and icon bookkeeping as in the receiver's device_monitor branch.
                if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90){
                    batteryImageView.setImageResource(R.drawable.ic_battery_100);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                } else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60){
                    batteryImageView.setImageResource(R.drawable.ic_battery_80);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                } else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30){
                    batteryImageView.setImageResource(R.drawable.ic_battery_50);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                } else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20){
                    batteryImageView.setImageResource(R.drawable.ic_battery_20);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                } else {
                    batteryImageView.setImageResource(R.drawable.ic_battery_0);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                    // notify that battery is low
                    try {
                        // previousBattery only changes on a new broadcast, so while the level is
                        // below 20 and fell at the last update, each restart of this screen shows
                        // the toast again.
                        if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                            Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        SmartLog.e(tag, "An error occurred trying to notify that the battery is low");
                    }
                }
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Removes the receiver registered in onStart, so no toolbar updates run while the activity
        // is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

    }
}
