/*
 * Hosts a DocDownloadsFragment and keeps a custom toolbar in step with battery level, charging
 * state and two temperature readings. Those readings live in static fields of ConstantsAndUtils,
 * so other screens see the same values. Between onStart and onStop a local receiver takes
 * "MESSAGE_DELIVERED" broadcasts, writes the new readings into those statics and redraws the
 * toolbar. When a reading has moved far enough from the last stored one, a background task queues
 * a diagnostics report in the database. Before Android R the activity also asks for storage
 * permissions and tells the fragment if they are refused.
 */
package com.calrerio.smart_analysis.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.DocDownloadsFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Displays the Doc Downloads screen
 */
public class DocDownloadsActivity extends AppCompatActivity {

    /**
     * Tag passed to SmartLog when showing the low-battery toast fails.
     */
    private final String logTag = "DocDownloadsActivity";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult. Being a final field
     * with a constant initializer lets it serve as a switch case label.
     */
    private final int permissionRequestCode = 1;
    private Toolbar toolbar;
    /**
     * Holds this activity so the background tasks can pass it to the ConstantsAndUtils JSON
     * builders.
     */
    private Context context;

    /**
     * Kept as a field so onStart and the receiver can toggle the charging icon without looking it
     * up again.
     */
    private ImageView chargingImageView;

    /**
     * The fragment currently in R.id.container. It is reassigned on recreation and by refreshAll,
     * so permission denials reach the instance actually on screen.
     */
    private DocDownloadsFragment fragment;

    /**
     * Toolbar text views cached here so onResume can refresh them without new lookups.
     */
    private TextView batteryTextView;
    private TextView temperatureSensor1TextView;
    private TextView temperatureSensor2TextView;

    /**
     * Read only in onCreate, to decide whether the temperature views are shown.
     */
    private SharedPreferences preferences;

    /**
     * Store for diagnostics reports not yet uploaded; it is written from AsyncTask background
     * threads.
     */
    private MainDbDataSource dbDataSource;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so view inflation in this activity goes through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must provide R.id.container for the fragment, and the toolbar with all the
        // ids looked up below.
        setContentView(R.layout.general_activity_layout);

        preferences = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        context = this;
        // Created before onStart registers the receiver, so the receiver's background tasks always
        // find it set.
        dbDataSource = new MainDbDataSource(this);


        //Keep the screen on and show the activity over the lock screen
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );


        // Adds a fragment only on first creation. After a configuration change the fragment
        // manager restores the old one, and adding another would stack two fragments in the
        // container.
        if (savedInstanceState == null) {
            fragment = new DocDownloadsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container,fragment)
                    .commit();
        } else {
            // Picks up the restored fragment so later calls such as permissionNotAllowed go to the
            // visible one.
            fragment = (DocDownloadsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }


        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar!=null) {
            // Starts with the last battery drawable chosen by onStart or the receiver. Because it
            // is stored statically, the icon carries over from other screens until a new reading
            // arrives.
            ImageView imageBattery = (ImageView) toolbar.findViewById(R.id.batteryIV);
            imageBattery.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);

            chargingImageView = (ImageView) toolbar.findViewById(R.id.isChargingIV);
            // Mirrors the static charging flag. onStart and the BATTERY_CHARGE broadcast update it
            // later.
            if (ConstantsAndUtils.isCharging) {
                chargingImageView.setVisibility(View.VISIBLE);
            } else {
                chargingImageView.setVisibility(View.GONE);
            }
        }

        temperatureSensor1TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
        // In colour-only mode the sensor 1 text and its icon are hidden. When the preference was
        // never stored, COLOR_ONLY_APP_MODE gives the default.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref),
                ConstantsAndUtils.COLOR_ONLY_APP_MODE)) {
            temperatureSensor1TextView.setVisibility(View.GONE);
            View temperatureIV = toolbar.findViewById(R.id.temperatureIV);
            temperatureIV.setVisibility(View.GONE);
        } else {
            temperatureSensor1TextView.setVisibility(View.VISIBLE);
            View temperatureIV = toolbar.findViewById(R.id.temperatureIV);
            temperatureIV.setVisibility(View.VISIBLE);
        }

        // Sensor 2 text is always filled in, but it and its separator are made visible only when
        // DEBUG_MODE is on and DEMO_MODE is off. Otherwise they keep the visibility set in the
        // layout.
        temperatureSensor2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
            temperatureSensor2TextView.setVisibility(View.VISIBLE);
        }

        batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
        // An empty string means no battery reading yet; skipping it avoids showing a bare "%". For
        // example, "75" is shown as "75%".
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
        }

        if (getSupportActionBar() != null) {

            //Title
            TextView titleView = (TextView) findViewById(R.id.toolbarTitle);
            // The title goes into the custom toolbarTitle view, not the action bar's own title.
            titleView.setText(getResources().getString(R.string.title_doc_downloads_activity));

            //Enable Up ("Home") button
            getSupportActionBar().setHomeButtonEnabled(true);
            // Shows the Up arrow. Its click arrives in onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setDisplayShowTitleEnabled(true);

        }


        //Storage permissions are only requested before Android R
        if (!ConstantsAndUtils.checkIsROrNewer()) {

            // Both permissions are checked. If either is missing, both are requested together in
            // one dialog.
            int permissionCheckRead = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            int permissionCheckWrite = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheckRead != PackageManager.PERMISSION_GRANTED ||
                    permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {

                // The user's answer arrives later in onRequestPermissionsResult under
                // permissionRequestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);

            }
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up simply finishes this activity and returns to whatever is below it on the back stack.
        // Any other item goes to the superclass.
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Only grantResults[0], the READ_EXTERNAL_STORAGE entry given the order in the request, is
     * checked. A cancelled request gives empty arrays and is treated like a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    //If we reached here the permission is denied.
                    fragment.permissionNotAllowed();

                }
            }
        }
    }


    @Override
    protected void onResume() {
        // Re-reads the static values because they may have changed while this activity was not in
        // front.
        super.onResume();
        temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
        temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
        }
    }

    /**
     * Registers the message receiver and refreshes the values shown in the toolbar.
     */
    @Override
    public void onStart(){
        // Registration in onStart pairs with unregistration in onStop, so toolbar updates arrive
        // only while the activity is visible.
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));

        // An empty sensor value means no reading yet, so the text already shown is left alone.
        if (!("".equals(ConstantsAndUtils.currentTemperatureSensor1))){
            if (toolbar!=null) {
                TextView temperatureTextView1 = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                temperatureTextView1.setText(ConstantsAndUtils.currentTemperatureSensor1);
            }
        }

        if (!("".equals(ConstantsAndUtils.currentTemperatureSensor2))){
            if (toolbar!=null) {
                TextView temperatureTextView2 = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                temperatureTextView2.setText(ConstantsAndUtils.currentTemperatureSensor2);
            }
        }

        // Refreshes the charging icon from the static flag, which may have changed while the
        // activity was stopped.
        if (toolbar!=null){
            if (chargingImageView!=null) {
                if (ConstantsAndUtils.isCharging) {
                    chargingImageView.setVisibility(View.VISIBLE);
                } else {
                    chargingImageView.setVisibility(View.GONE);
                }
            }
        }

        //Update the value at once
        if (!("".equals(ConstantsAndUtils.currentBattery))){

            if (toolbar!=null) {

                TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
                ImageView imageBattery = (ImageView) toolbar.findViewById(R.id.batteryIV);

                String batteryText = ConstantsAndUtils.currentBattery + "%";
                batteryTextView.setText(batteryText);

                // This placeholder string is stored as currentBattery when a device_monitor
                // broadcast has no battery extra. It cannot be parsed as a number, so the icon is
                // left as it was.
                if(getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)){
                    // no battery reading, so the icon stays as it is
                }
                else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90){
                    imageBattery.setImageResource(R.drawable.ic_battery_100);
                    // The chosen drawable is stored statically so the next screen's onCreate
                    // starts with the same icon.
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                }
                else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60){
                    imageBattery.setImageResource(R.drawable.ic_battery_80);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                }
                else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30){
                    imageBattery.setImageResource(R.drawable.ic_battery_50);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                }
                else if(Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20){
                    imageBattery.setImageResource(R.drawable.ic_battery_20);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                }
                else {
                    imageBattery.setImageResource(R.drawable.ic_battery_0);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                    // show a message alerting the user to charge the battery
                    try{
                        // Warns only when the level fell since the previous reading. For example,
                        // previous "19" and current "15" shows the toast, while the same "15"
                        // twice does not. A previous value that cannot be parsed is caught and
                        // logged instead.
                        if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.battery_low, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e){
                        SmartLog.e(logTag,"An error occurred trying to notify that the battery is low");
                    }
                }

            }
        }


    }

    /**
     *  When the activity stop, we have to UNREGISTER our receiver.
     */
    @Override
    public void onStop(){
        super.onStop();
        // Must balance the registration in onStart. Otherwise the receiver would keep touching
        // this activity's toolbar after it has stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }


    /**
     * Swaps in a brand-new fragment so the downloads list is rebuilt from scratch.
     * executePendingTransactions runs the replace at once instead of later on the main loop, so
     * the new fragment is attached when this method returns.
     */
    public void refreshAll() {

        fragment = new DocDownloadsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container,fragment)
                .commit();

        getSupportFragmentManager().executePendingTransactions();



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu is empty. The Up button still
        // reaches onOptionsItemSelected.
        return true;
    }


    /**
     * Dispatches on the MESSAGE_TYPE_DELIVERED extra, compared ignoring case. Each branch updates
     * the shared static state, then the toolbar views, then in two branches queues diagnostics.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, Intent intent) {

            final String type = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (type.equalsIgnoreCase("thermo_monitor")) {

                // The content extra is read and its value dropped.
                intent.getStringExtra("content");
                final String temperature1FromThermo = intent.getStringExtra("temperature1");
                final String temperature2FromThermo = intent.getStringExtra("temperature2");

                // The statics are updated first so onResume and other screens see the newest
                // readings even if the toolbar is missing.
                ConstantsAndUtils.currentTemperatureSensor1 = temperature1FromThermo;
                ConstantsAndUtils.currentTemperatureSensor2 = temperature2FromThermo;

                if (toolbar != null) {
                    TextView temperatureTextView1 = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureTextView1.setText(temperature1FromThermo);

                    TextView temperatureTextView2 = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureTextView2.setText(temperature2FromThermo);

                    // Same visibility rule for sensor 2 as in onCreate.
                    if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                        toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
                        temperatureTextView2.setVisibility(View.VISIBLE);
                    }
                }

                //Check if we should save the value
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND &&
                        ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {

                    // Parsing and the database write run on an AsyncTask worker thread, off the UI
                    // thread. Only doInBackground does real work.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {
                                // Empty or placeholder readings are skipped because they cannot be
                                // parsed as numbers.
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) &&
                                        !(getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1))) {

                                    //Only send if the difference to the last value sent is greater than minTemperatureDifferenceToUploadToDiagnosticsServer
                                    float currentTemperature1 = Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1);
                                    // The distance from the last stored value decides whether to
                                    // store a report. For example, last stored "21.0" and current
                                    // "23.5" give 2.5. A report is stored only if that is strictly
                                    // greater than the minimum, since Float.compare must return a
                                    // positive value.
                                    float difference = Math.abs(currentTemperature1 -
                                            Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer));

                                    int comparisonResult = Float.compare(difference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer);

                                    if (comparisonResult > 0) {

                                        String diagnosticsTemperature1Json = ConstantsAndUtils.createDiagnosticsTemperature1Json(DocDownloadsActivity.this.context);
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsTemperature1Json, ConstantsAndUtils.TEMPERATURE1);

                                        // Updated only after the report is stored, so small drifts
                                        // add up and are measured from the last stored reading,
                                        // not the last received one.
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;

                                    }
                                }


                                // Same rule for sensor 2. Since both checks share one try block,
                                // an exception in the sensor 1 check skips this one too.
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) &&
                                        !(getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2))) {

                                    //Only send if the difference to the last value sent is greater than minTemperatureDifferenceToUploadToDiagnosticsServer
                                    float currentTemperature2 = Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2);
                                    float difference = Math.abs(currentTemperature2 -
                                            Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer));

                                    int comparisonResult = Float.compare(difference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer);

                                    if (comparisonResult > 0) {

                                        String diagnosticsTemperature2Json = ConstantsAndUtils.createDiagnosticsTemperature2Json(DocDownloadsActivity.this.context);
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsTemperature2Json, ConstantsAndUtils.TEMPERATURE2);

                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;

                                    }
                                }


                            } catch (
                                    Exception e) {

                                // Any failure, such as a last stored value that cannot be parsed,
                                // ends the task silently with nothing stored for the remaining
                                // check.
                                e.printStackTrace();
                            }

                            return null;

                        }

                        @Override
                        protected void onPostExecute(Void nothing) {

                        }
                    }.execute();

                }



            }
            else if(type.equalsIgnoreCase("BATTERY_CHARGE")){
                //Update the value at once
                if (toolbar!=null) {
                    // The broadcast carries no value. Visibility follows the static isCharging
                    // flag.
                    if (ConstantsAndUtils.isCharging){
                        chargingImageView.setVisibility(View.VISIBLE);
                    }
                    else{
                        chargingImageView.setVisibility(View.GONE);
                    }
                }

            }

            else if (type.equalsIgnoreCase("device_monitor")) {

                intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");

                // previousBattery always takes the old current value, so the low-battery toast can
                // compare against it. A missing extra stores the not-available placeholder as the
                // current level.
                if (battery!=null) {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = battery;
                }
                else {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }

                //Update the value at once
                if (toolbar!=null) {

                    final TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
                    final ImageView imageBattery = (ImageView) toolbar.findViewById(R.id.batteryIV);

                    String batteryText;
                    // A non-empty reading is shown with "%". An empty one leaves the old text. A
                    // missing one shows the placeholder without "%".
                    if (battery!=null) {
                        if (!("".equals(battery))) {
                            batteryText = battery + "%";
                            batteryTextView.setText(batteryText);
                        }
                    }
                    else {
                        batteryText = getString(R.string.temperature_not_available);
                        batteryTextView.setText(batteryText);
                    }

                    if (battery != null) {

                        // Same thresholds and icon choice as onStart. An empty reading leaves the
                        // icon unchanged.
                        if ("".equals(battery)) {
                            // no battery reading, so the icon stays as it is
                        } else if (Float.parseFloat(battery) >= 90) {
                            imageBattery.setImageResource(R.drawable.ic_battery_100);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                        } else if (Float.parseFloat(battery) >= 60) {
                            imageBattery.setImageResource(R.drawable.ic_battery_80);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                        } else if (Float.parseFloat(battery) >= 30) {
                            imageBattery.setImageResource(R.drawable.ic_battery_50);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                        } else if (Float.parseFloat(battery) >= 20) {
                            imageBattery.setImageResource(R.drawable.ic_battery_20);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                        } else {
                            imageBattery.setImageResource(R.drawable.ic_battery_0);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                            // show a message alerting the user to charge the battery
                            try {
                                // Toast only when the new level is below the previous reading.
                                // Errors, such as an empty previousBattery, are logged rather than
                                // thrown.
                                if (Float.parseFloat(battery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }

                //Check if we should save the value
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND &&
                        ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {

                    // Battery diagnostics use the same threshold scheme as the temperatures, on a
                    // background thread.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {

                                // The JSON is built before the threshold check, so it is created
                                // even when nothing ends up stored.
                                String diagnosticsBatteryJson =
                                        ConstantsAndUtils.createDiagnosticsBatteryJson(DocDownloadsActivity.this.context, ConstantsAndUtils.currentBattery);

                                //Only send if the difference to the last value sent is greater than minBatteryPercentageToUploadToDiagnosticsServer
                                float currentBattery = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                float difference = Math.abs(currentBattery -
                                        Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer));

                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = "+currentBattery+" to last sent value = "+
                                ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);

                                // For example, last stored "80" and current "74" give a difference
                                // of 6. A report is stored only if 6 is strictly greater than
                                // minBatteryPercentageToUploadToDiagnosticsServer.
                                int comparisonResult = Float.compare(difference, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer);

                                if (comparisonResult > 0) {

                                    ConstantsAndUtils.logBatteryForTesting("Difference >  "+
                                            ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer+
                                            " so sending report to diagnostic server: "+diagnosticsBatteryJson);

                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsBatteryJson,
                                            ConstantsAndUtils.BATTERY);

                                    // Moves the baseline only after the report is stored, so the
                                    // next comparison is made against this stored value.
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;

                                }
                                else{
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= "+
                                            ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer+
                                            " so NOT sending report to diagnostic server");
                                }

                            } catch (
                                    Exception e) {

                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void nothing) {

                        }
                    }.execute();

                }


            } else if (type.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // Errors are not handled on this screen

            } else if (type.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                // Errors are not handled on this screen

            }
        }
    };


}
