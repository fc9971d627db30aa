/*
 * Runs one analysis screen. onCreate reads the kit and analysis data from the intent extras, or
 * from a stored record when an analysis is resumed, builds the toolbar from the temperature,
 * battery and charging values kept as static fields in ConstantsAndUtils, and adds the
 * left-section and executor fragments. While the activity is started, local broadcast receivers
 * keep those toolbar values and their diagnostics current and react to the device connection
 * state. The blocks reach both fragments only through this activity's forwarding methods, which
 * use the fragment fields set in onCreate. Leaving an unfinished analysis goes through
 * AsyncTaskRunner, which unregisters the blocks' receivers, optionally turns the LEDs off and
 * finishes.
 */
package com.calrerio.smart_analysis.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.ExecutorFragment;
import com.calrerio.smart_analysis.fragments.ExecutorLeftSectionFragment;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.ReadSampleRootFragment;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;
import com.calrerio.smart_analysis.utils.LeSaffreViewPagerAdapter;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity that runs every composed analysis: kit analyses started from a QR code, colour
 * analyses, experiments of the composer and resumed partial analyses. It hosts the
 * ExecutorLeftSectionFragment (left pane) and the ExecutorFragment (the blocks), forwards the
 * blocks' calls to them and keeps the data of the kit and of the analysis that come from the
 * launching intent.
 */
public class ExecutorActivity extends AppCompatActivity {

    /**
     * Tag passed to every SmartLog call in this activity.
     */
    private final String logTag = "ExecutorActivity";

    /**
     * Same object as this, assigned in onCreate; the receivers and background tasks use it where
     * this would mean the anonymous inner object.
     */
    private AppCompatActivity activity;

    /**
     * Assigned in onCreate and null before it; AsyncTaskRunner builds its dialog and sends the LED
     * commands with it, so that task must not start before onCreate.
     */
    private Context context = null;

    /**
     * Taken from the fragment manager by the tag "ExecutorFragment" or newly created in onCreate;
     * the forwarding methods below dereference it without a null check.
     */
    private ExecutorFragment executorFragment;

    /**
     * Found by the tag "ExecutorLeftSectionFragment" or created in onCreate; every left-section
     * forwarding method dereferences it directly.
     */
    private ExecutorLeftSectionFragment leftSectionFragment;

    /**
     * Read only in onCreate, for the colour-only toggle.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Used from the background threads of messageReceiver to queue diagnostics reports that are
     * not yet uploaded.
     */
    private MainDbDataSource dbDataSource;

    /**
     * Assigned in onCreate from the layout; the receivers and onStart check it for null before
     * touching its child views.
     */
    private Toolbar toolbar;
    /**
     * These views are cached in onCreate and refreshed from the static readings in onResume.
     */
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    /**
     * Stays null when the toolbar is missing, so every use of it is guarded.
     */
    private ImageView chargingIcon;

    /**
     * Each flag tracks whether its receiver is registered with LocalBroadcastManager; onStart sets
     * it and onStop clears it.
     */
    private boolean isFinishReceiverRegistered = false;

    private boolean isMessageReceiverRegistered = false;

    /**
     * One flag covers both bleReceiver and bleStartReceiver, which are registered and unregistered
     * together.
     */
    private boolean isBleReceiverRegistered = false;

    //tag used for the commands sent to the device
    private String commandTag = "ExecutorActivity";

    /**
     * Content of the kit QR code: fields separated by "|", the second one being the parameter
     * (kit type). Empty when the analysis does not come from a kit QR code.
     */
    private String qrCodeContent = "";

    /**
     * JSON of the numerical analysis read from the kit QR code (flow_id, low_th, up_th, unit, ...).
     * "{}" when the analysis does not come from a kit QR code.
     */
    private String numericalAnalysisJson = "{}";

    /**
     * Content of the Smart Ring Test QR code read together with the kit one, or "".
     */
    private String smartRingTestQR = "";

    /**
     * Kit data read from the QR code
     */
    private String ref = "";
    /**
     * For a new analysis, batch, box and bestBefore come straight from Bundle.getString, so they
     * hold null instead of "" when the launching intent lacks the key.
     */
    private String batch = "";
    private String box = "";
    private String bestBefore = "";

    /**
     * Name of the analysis provided by the user
     */
    private String analysisNameProvidedByTheUser = "";

    /**
     * Description of the location where the analysis is performed
     */
    private String locationDescription = "";

    /**
     * Calibration function used to compute the results of a numerical analysis
     */
    private int calibrationFunctionGrade = 0;
    /**
     * Set only from a resumed record or through the setters below; a new analysis starts with ""
     * and version 0.
     */
    private String calibrationFunctionParameters = "";
    private int calibrationFunctionVersion = 0;

    /**
     * Interval and total duration of a kinetics analysis
     */
    private long kineticsAnalysisTimeInterval = 0;
    /**
     * Both kinetics values stay 0 unless a resumed record or a block sets them.
     */
    private long kineticsAnalysisTotalDuration = 0;

    /**
     * Format column of the results table; no block sets it, so it is stored empty.
     */
    private String colFormat = "";

    /**
     * Metadata of the running analysis, published by the ExecutorFragment after every change.
     */
    private ExperimentResultsMetaData experimentResultsMetaData;

    /**
     * The final record of the analysis, handed over by the block that saves the results.
     */
    private AnalysisHistoryRecordDescriptor experimentResultRecord = null;

    /**
     * Broadcast Receiver that closes the activity
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        // Registered for the local action "finishActivityIntent" only while the activity is
        // started, so a broadcast sent while it is stopped does not close it.
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Broadcast Receiver that receives the BLE connection state of the device
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        // Registered for "BLE_INTENT_FILTER"; a state that matches none of the branches below is
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            // All BLE states arrive under one intent action; the state is in the
            // "BLE_INTENT_FILTER_ACTION" extra.
            String action = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");

            // A disconnection is only logged here; the warning dialog is shown for the
            // device-not-found state instead.
            if ("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(action)) {

                SmartLog.e(logTag, "Disconnected from the device");

            } else if ("BLE_CONNECTED_TO_DEVICE_INTENT_FILTER".equals(action)) {

                // The connection is logged at error level like the other states; the fragment then
                // drops its disconnected warning.
                SmartLog.e(logTag, "Connected to the device");

                //dismiss the dialog warning the user that the BLE is disconnected to the device
                executorFragment.dismissDisconnectedFromBLEDialog();

            } else if ("ENABLE_BLE".equals(action)) {

                SmartLog.e(logTag, "BLE is disabled. Asking to enable it...");
                // activity is passed because inside the receiver this refers to the
                // BroadcastReceiver, not to the activity.
                ConstantsAndUtils.enableBluetooth(activity);

            } else if ("BLE_INTENT_FILTER_DEVICE_NOT_FOUND".equals(action)) {

                //show a dialog warning the user that the BLE is disconnected to the device
                runOnUiThread(new Runnable() {
                    // The dialog is shown through runOnUiThread, so it is created on the UI
                    // thread; executorFragment must already have been set by onCreate.
                    public void run() {
                        executorFragment.displayDisconnectedFromBLEDialog();
                    }
                });
            }
        }
    };

    //the receiver used when the BLE starts being used
    private BroadcastReceiver bleStartReceiver = new BroadcastReceiver() {
        // Registered for "START_USING_BLE"; any exception from the fragment is caught and only
        // logged, so a missing dialog does not stop the activity.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //dismiss the dialog warning the user that the BLE is disconnected to the device
                executorFragment.dismissDisconnectedFromBLEDialog();
            } catch (Exception e) {
                SmartLog.e(logTag, "An error occurred in showing the dialog.");
            }
        }
    };

    /**
     * Keeps the temperature and battery of the toolbar up to date and stores their diagnostics.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Dispatches on the "MESSAGE_TYPE_DELIVERED" extra; the comparisons ignore case, and any
        // other type leaves everything unchanged.
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageTypeDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            // Temperature readings arrive as strings and are displayed as received, without
            // parsing.
            if (messageTypeDelivered.equalsIgnoreCase("thermo_monitor")) {

                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");

                // The readings are kept in static fields so onStart, onResume and the next screens
                // show the last values before a new message arrives.
                ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperature2;

                if (toolbar != null) {

                    //update the temperature of sensor1 and sensor2
                    ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(temperature1);
                    // The sensor 2 text is always updated, but it stays hidden unless debug mode
                    // is on and demo mode is off.
                    TextView sensor2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    sensor2TextView.setText(temperature2);

                    //if we are in debug mode, also display sensor 2
                    if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                        ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
                        sensor2TextView.setVisibility(View.VISIBLE);
                    }
                }

                //store the temperature diagnostics for the upload
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    // The JSON building and the database write run in doInBackground, off the UI
                    // thread; the task reads the static fields when it runs, not when it was
                    // created.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Any failure, such as a reading that does not parse as a float, skips
                            // the rest of the block and is only printed.
                            try {
                                // A reading is stored only when it differs from the last stored
                                // one by more than the minimum difference.
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1) && Float.compare(Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                    // Empty and "not available" readings are excluded before
                                    // parsing. With a minimum difference of 0.5, a stored 20.0
                                    // followed by 20.3 is skipped (difference 0.3) and followed by
                                    // 20.6 is stored (0.6 > 0.5).
                                    String temperatureDiagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature1Json(activity);
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temperatureDiagnosticsJson, ConstantsAndUtils.TEMPERATURE1);
                                    // The baseline moves only when a report is stored, so slow
                                    // drifts add up: after 20.3 is skipped, 20.6 is still compared
                                    // with 20.0.
                                    ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                                }

                                // Sensor 2 follows the same rule with its own baseline, so storing
                                // one sensor's report does not reset the other's.
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2) && Float.compare(Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                    String temperature2DiagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature2Json(activity);
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temperature2DiagnosticsJson, ConstantsAndUtils.TEMPERATURE2);
                                    ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                                }
                            } catch (Exception e) {
                                // A failure on sensor 1 also skips the sensor 2 check, since both
                                // share this try block.
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                }

            } else if (messageTypeDelivered.equalsIgnoreCase("BATTERY_CHARGE")) {

                // The charging state comes from the static isCharging field, not from this
                // intent's extras.
                if (toolbar != null && chargingIcon != null) {
                    if (ConstantsAndUtils.isCharging) {
                        chargingIcon.setVisibility(View.VISIBLE);
                    } else {
                        chargingIcon.setVisibility(View.GONE);
                    }
                }

            } else if (messageTypeDelivered.equalsIgnoreCase("device_monitor")) {

                // The level arrives as a string without the "%" sign, which is appended only for
                // display.
                String battery = intent.getStringExtra("battery");

                // The old value becomes the previous one, so the low-battery check compares the
                // two most recent readings.
                ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                // A null extra is stored as the not-available string rather than null, so
                // currentBattery is never set to null here.
                if (battery != null) {
                    ConstantsAndUtils.currentBattery = battery;
                } else {
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);

                    // An empty level leaves the text as it was, while a missing one shows the
                    // not-available string.
                    if (battery != null) {
                        if (!"".equals(battery)) {
                            batteryTextView.setText(battery + "%");
                        }
                    } else {
                        batteryTextView.setText(getString(R.string.temperature_not_available));
                    }

                    // Only a non-empty level reaches setBatteryIcon, which parses it as a float.
                    if (battery != null && !"".equals(battery)) {
                        setBatteryIcon(batteryImageView, battery);
                    }
                }

                // Same pattern as the temperature diagnostics: a report is stored only when the
                // change exceeds the minimum.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // The report JSON is built before the comparison, so it is created
                                // even when it is not stored.
                                String batteryDiagnosticsJson = ConstantsAndUtils.createDiagnosticsBatteryJson(activity, ConstantsAndUtils.currentBattery);

                                float currentBattery = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                // With a last stored value of 80, a current value of 74 and a
                                // minimum of 5, the difference is 6, so the report is stored and
                                // 74 becomes the new baseline; a reading of 77 would give 3 and be
                                // skipped.
                                float batteryDifference = Math.abs((Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer)) - currentBattery);
                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + currentBattery + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                if (Float.compare(batteryDifference, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
                                    ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + batteryDiagnosticsJson);
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(batteryDiagnosticsJson, ConstantsAndUtils.BATTERY);
                                    // The string value, not the parsed float, becomes the new
                                    // baseline.
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                } else {
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");
                                }
                            } catch (Exception e) {
                                // A battery that is not a number (e.g. "not available") is not stored.
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        }
    };

    ////////////////* LIFECYCLE *////////////////

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated in this activity pass through its
        // inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView comes first because the toolbar and the fragment containers looked up
        // below belong to this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.executor_activity_layout);

        // An analysis is running: push notifications are kept for later and the diagnostics
        // uploads wait until the activity stops.
        ConstantsAndUtils.ANALYSIS_ONGOING = true;
        ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND = true;

        // Uses the app's preference file named by preference_file_key, in private mode.
        sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // keep the screen on and show the analysis over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        //pan the window when the soft keyboard is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Both fields point to this instance and are set before any receiver or task can use them.
        this.context = this;
        this.activity = this;
        // The database source is created once here and shared by the receivers' background tasks.
        dbDataSource = new MainDbDataSource(this);

        // The activity expects extras; readAnalysisData and the fragment creation below read from
        // this bundle directly.
        Bundle extras = getIntent().getExtras();

        // The analysis data must be known before the fragments are created, because both read it
        // while building their views.
        String analysisTitle = readAnalysisData(extras);

        //setup the toolbar
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        // setSupportActionBar makes the toolbar the action bar, so the home arrow enabled below
        // reaches onOptionsItemSelected.
        setSupportActionBar(toolbar);

        // The battery icon starts with the drawable stored by the last setBatteryIcon call, so it
        // matches the previous screen until a new reading arrives.
        if (toolbar != null) {
            ((ImageView) toolbar.findViewById(R.id.batteryIV)).setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);

            chargingIcon = (ImageView) toolbar.findViewById(R.id.isChargingIV);
            // The charging icon visibility follows the static isCharging flag.
            if (ConstantsAndUtils.isCharging) {
                chargingIcon.setVisibility(View.VISIBLE);
            } else {
                chargingIcon.setVisibility(View.GONE);
            }
        }

        // The temperature texts start from the static readings, which are empty until a
        // thermo_monitor message has been received.
        temperatureSensor1View = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);

        // In color-only mode the temperature of sensor 1 and its icon are hidden
        boolean onlyColorizations = sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE);
        // The toggle defaults to COLOR_ONLY_APP_MODE when it has never been saved.
        if (onlyColorizations) {
            temperatureSensor1View.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        temperatureSensor2View = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);

        batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
        // An empty battery keeps the layout's text; otherwise "%" is appended, so "85" shows as
        // "85%".
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");
        }

        // Mirrors the check in messageReceiver, so sensor 2 is visible from the start in debug
        // mode.
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        if (getSupportActionBar() != null) {
            // The title goes into the toolbar's own TextView; a null title from readAnalysisData
            // shows as empty text.
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(analysisTitle);

            // The up arrow is handled in onOptionsItemSelected through manageBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // The left section is added first, so its views exist when the ExecutorFragment fills
        // them while building the analysis.
        leftSectionFragment = (ExecutorLeftSectionFragment) getSupportFragmentManager().findFragmentByTag("ExecutorLeftSectionFragment");
        // After a recreation the fragment manager already holds the fragment under its tag, so it
        // is reused instead of being added a second time.
        if (leftSectionFragment == null) {
            // The left section receives the experiment name from the extras at construction.
            leftSectionFragment = new ExecutorLeftSectionFragment(extras.getString("experimentName"));
            getSupportFragmentManager().beginTransaction().add(R.id.containerLeftSection, leftSectionFragment, "ExecutorLeftSectionFragment").commit();
        }

        // Same reuse-by-tag rule as for the left section.
        executorFragment = (ExecutorFragment) getSupportFragmentManager().findFragmentByTag("ExecutorFragment");
        if (executorFragment == null) {
            executorFragment = new ExecutorFragment();
            // The launching intent's extras become the fragment's arguments unchanged.
            executorFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.container, executorFragment, "ExecutorFragment").commit();
        }
    }

    /**
     * Reads the data of the kit and of the analysis from the launching intent. A resumed analysis
     * carries only the stored record ("AnalysisHistoryRecordDescriptor", as JSON), from which the
     * same data is taken. Returns the title to show in the toolbar.
     */
    private String readAnalysisData(Bundle extras) {

        // Read before the branch, so a resumed record can supply a title only when this one is
        // missing.
        String analysisTitle = extras.getString("analysisTitle");
        // A resumed analysis is recognised only by the presence of this extra.
        String recordJson = extras.getString("AnalysisHistoryRecordDescriptor");

        if (recordJson != null) {
            SmartLog.d(logTag, "Recovering a partial analysis");

            // Gson maps the stored JSON onto the record; a malformed string throws and onCreate
            // does not complete.
            AnalysisHistoryRecordDescriptor record = new Gson().fromJson(recordJson, AnalysisHistoryRecordDescriptor.class);

            // Every field of the analysis data is restored from the record, including those a new
            // analysis leaves at their defaults.
            qrCodeContent = record.getQrCodeContent();
            numericalAnalysisJson = record.getNumericalAnalysisJson();
            smartRingTestQR = record.getSmartRingTestQR();
            ref = record.getRef();
            batch = record.getBatch();
            box = record.getBox();
            bestBefore = record.getBestBefore();
            analysisNameProvidedByTheUser = record.getAnalysisNameProvidedByTheUser();
            locationDescription = record.getLocationDescription();
            calibrationFunctionGrade = record.getCalibrationFunctionGrade();
            calibrationFunctionParameters = record.getCalibrationFunctionParameters();
            calibrationFunctionVersion = record.getCalibrationFunctionVersion();
            kineticsAnalysisTimeInterval = record.getKineticsAnalysisTimeInterval();
            kineticsAnalysisTotalDuration = record.getKineticsAnalysisTotalDuration();
            colFormat = record.getColFormat();

            // "".equals is null-safe, so both an empty and a missing title fall back to the
            // experiment name of the record.
            if ("".equals(analysisTitle) || analysisTitle == null) {
                analysisTitle = record.getExperimentName();
            }
        } else {
            // A new analysis takes only the kit fields from the extras; name, location,
            // calibration, kinetics and column format keep their defaults until a block sets them.
            qrCodeContent = extras.getString("qrCodeContent");
            numericalAnalysisJson = extras.getString("numericalAnalysisJson");
            smartRingTestQR = extras.getString("smartRingTestQR");
            ref = extras.getString("ref");
            batch = extras.getString("batch");
            box = extras.getString("box");
            bestBefore = extras.getString("bestBefore");
        }

        SmartLog.d(logTag, "Kit QR = " + qrCodeContent + " ; numerical analysis = " + numericalAnalysisJson + " ; Smart Ring Test QR = " + smartRingTestQR);

        return analysisTitle;
    }

    /**
     * onResume rewrites only the texts; the icons and their visibility are refreshed in onStart.
     */
    @Override
    protected void onResume() {
        super.onResume();

        temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
        temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);

        // Same empty check as in onCreate for the battery text.
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");
        }
    }

    /**
     * Each receiver has a flag that prevents a double registration when onStart runs again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The flag check keeps a receiver from being registered twice when onStart runs again
        // without onStop in between.
        if (!isFinishReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finishActivityIntent"));
            isFinishReceiverRegistered = true;
        }

        if (!isMessageReceiverRegistered) {
            // MESSAGE_DELIVERED carries the thermo_monitor, BATTERY_CHARGE and device_monitor
            // messages handled by messageReceiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
            isMessageReceiverRegistered = true;
        }

        if (!isBleReceiverRegistered) {
            // Both BLE receivers are registered under one flag, so they are registered or absent
            // together.
            LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, new IntentFilter("BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(this).registerReceiver(bleStartReceiver, new IntentFilter("START_USING_BLE"));
            isBleReceiverRegistered = true;
        }

        // Refreshes the toolbar with readings that may have changed while the receivers were
        // unregistered.
        if (toolbar != null) {
            // An empty reading keeps the text already shown instead of blanking it.
            if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
                ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(ConstantsAndUtils.currentTemperatureSensor1);
            }

            if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
                ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV)).setText(ConstantsAndUtils.currentTemperatureSensor2);
            }

            if (chargingIcon != null) {
                if (ConstantsAndUtils.isCharging) {
                    chargingIcon.setVisibility(View.VISIBLE);
                } else {
                    chargingIcon.setVisibility(View.GONE);
                }
            }

            // Unlike onCreate, a non-empty battery also updates the icon here.
            if (!"".equals(ConstantsAndUtils.currentBattery)) {
                TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
                ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);

                batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");

                // setBatteryIcon throws when the value does not parse as a float; the icon then
                // keeps its previous image and only a log line is written.
                try {
                    setBatteryIcon(batteryImageView, ConstantsAndUtils.currentBattery);
                } catch (Exception e) {
                    SmartLog.e(logTag, "The battery value is not a number: " + ConstantsAndUtils.currentBattery);
                }
            }
        }
    }

    /**
     * Receivers stay registered only while the activity is visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The flags keep onStop paired with onStart, so each receiver is unregistered at most once
        // per registration.
        if (isFinishReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
            isFinishReceiverRegistered = false;
        }

        if (isMessageReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            isMessageReceiverRegistered = false;
        }

        if (isBleReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleStartReceiver);
            isBleReceiverRegistered = false;
        }

        // The pause set in onCreate is lifted here
        ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND = false;
    }

    @Override
    protected void onDestroy() {
        // The analysis is no longer running once its activity is gone.
        ConstantsAndUtils.ANALYSIS_ONGOING = false;

        super.onDestroy();
    }

    /**
     * No menu items are inflated; the menu is left to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through the same confirmation as the back key.
            case android.R.id.home:
                manageBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key and the toolbar's up arrow share manageBackPressed.
        manageBackPressed();
    }

    /**
     * A finished analysis closes at once. Otherwise the user must confirm, and confirming runs the
     * same shutdown as forceEndAnalysisWhenErrorOccurs.
     */
    private void manageBackPressed() {
        // A missing fragment falls into the confirmation branch, not into finish.
        if (executorFragment != null && executorFragment.getAnalysisTerminated()) {
            finish();
        } else {
            // Cancelling the dialog does nothing, so the analysis goes on.
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.analysis_back_title))
                    .setMessage(getResources().getString(R.string.analysis_back_msg))
                    .setPositiveButton(getResources().getString(R.string.dialog_exit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Each confirmation starts a new AsyncTaskRunner.
                            new AsyncTaskRunner().execute();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.dialog_cancel), null)
                    .create().show();
        }
    }

    /**
     * Sets the battery icon for the given level and keeps it for the next screens: >= 90, >= 60,
     * >= 30, >= 20, otherwise the empty icon, with a toast while a low level is still falling.
     */
    private void setBatteryIcon(ImageView batteryImageView, String battery) {
        // The level is parsed as a float, so "42.5" works and a non-numeric string throws
        // NumberFormatException to the caller.
        float level = Float.parseFloat(battery);

        // The bands are tested from the top and the first match wins: 95 gives ic_battery_100,
        // 59.9 gives ic_battery_50, 20 gives ic_battery_20 and 19.9 gives ic_battery_0.
        if (level >= 90) {
            batteryImageView.setImageResource(R.drawable.ic_battery_100);
            // The chosen drawable is kept in a static field, which onCreate of the next executor
            // screen uses as the initial icon.
            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
        } else if (level >= 60) {
            batteryImageView.setImageResource(R.drawable.ic_battery_80);
            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
        } else if (level >= 30) {
            batteryImageView.setImageResource(R.drawable.ic_battery_50);
            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
        } else if (level >= 20) {
            batteryImageView.setImageResource(R.drawable.ic_battery_20);
            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
        } else {
            batteryImageView.setImageResource(R.drawable.ic_battery_0);
            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;

            try {
                // The comparison uses the static current and previous values, which
                // messageReceiver updates just before calling here; previous 15 and current 12
                // shows the toast, a repeated 12 does not. A value that does not parse is only
                // logged.
                if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                    Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
            }
        }
    }

    /**
     * Class containing the methods to asynchronously terminate the current analysis process.
     */
    private class AsyncTaskRunner extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute on the UI thread and dismissed in doInBackground.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Built with the custom progress dialog style and the activity context set in
            // onCreate.
            progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);

            // A freshly built dialog is not yet showing, so show() runs here.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        /**
         * The receivers of every block are unregistered before the LED commands and finish(), so no
         * block reacts to device messages while the activity is closing.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // The fragment is looked up by tag rather than through the field; a missing fragment
            // or list leaves nothing to unregister.
            ExecutorFragment fragment = (ExecutorFragment) getSupportFragmentManager().findFragmentByTag("ExecutorFragment");
            ArrayList<ExperimentBlockFragment> fragments = fragment != null ? fragment.getAnalysisFragmentList() : null;

            if (fragments != null) {
                // Blocks are visited in the order of the fragment list; a failure on one is logged
                // and the loop continues with the next.
                for (int i = 0; i < fragments.size(); i++) {
                    // Blocks that were never shown are not attached and have nothing registered.
                    try {
                        fragments.get(i).unRegisterBroadcastReceiver();
                    } catch (Exception e) {
                        SmartLog.e(logTag, "Could not unregister the receiver of block " + i);
                    }
                }
            }

            try {
                // The dialog is dismissed before the LED commands are sent, and any failure is
                // only logged.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
            }

            //turn leds off
            if (ConstantsAndUtils.TURN_LEDS_OFF) {
                // One command per LED: with LEDS_NUMBER of 3 the ids "0", "1" and "2" are sent,
                // each with a null callback and this activity's command tag.
                for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                    HashMap<String, String> commandParams = new HashMap<>();
                    commandParams.put("parameter_id", i + "");
                    NetworkCommunicationUtils.sendCommand(context, "led_management_off", commandParams, null, commandTag);
                }
            }

            //close the activity
            finish();

            return null;
        }

        /**
         * Nothing is left to do here, because doInBackground has already called finish.
         */
        @Override
        protected void onPostExecute(Void result) {
        }
    }

    ////////////////* ANALYSIS *////////////////

    /**
     * Immediately stop the analysis process.
     */
    public void forceEndAnalysisWhenErrorOccurs() {
        // The same shutdown runs when the user confirms leaving; each call starts a new task with
        // its own progress dialog.
        new AsyncTaskRunner().execute();
    }

    /**
     * Hide soft keyboard.
     */
    public void hideSoftKeyboard(View v) {
        // Hides the keyboard for the window of the given view; flag 0 asks for no special
        // behaviour.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * The kit type is the parameter code in the second field of the kit QR code (e.g. "ETHANOL");
     * it is "" for analyses that do not come from a kit QR code.
     */
    public String getKitType() {
        // The pipe is escaped because split takes a regular expression; for "A|ETHANOL|C" the
        // fields are A, ETHANOL and C, so ETHANOL is returned.
        String[] qrCodeFields = qrCodeContent.split("\\|");
        if (qrCodeFields.length > 1) {
            return qrCodeFields[1];
        }
        // An empty QR code splits into one empty field, so "" is returned.
        return "";
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    /**
     * Changing the QR code content also changes the result of getKitType.
     */
    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public String getNumericalAnalysisJson() {
        return numericalAnalysisJson;
    }

    public void setNumericalAnalysisJson(String numericalAnalysisJson) {
        this.numericalAnalysisJson = numericalAnalysisJson;
    }

    public String getSmartRingTestQR() {
        return smartRingTestQR;
    }

    public void setSmartRingTestQrCodeContent(String smartRingTestQR) {
        this.smartRingTestQR = smartRingTestQR;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getBox() {
        return box;
    }

    public void setBox(String box) {
        this.box = box;
    }

    public String getBestBefore() {
        return bestBefore;
    }

    public void setBestBefore(String bestBefore) {
        this.bestBefore = bestBefore;
    }

    public String getAnalysisNameProvidedByTheUser() {
        return analysisNameProvidedByTheUser;
    }

    public void setAnalysisNameProvidedByTheUser(String analysisNameProvidedByTheUser) {
        this.analysisNameProvidedByTheUser = analysisNameProvidedByTheUser;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public int getCalibrationFunctionGrade() {
        return calibrationFunctionGrade;
    }

    public void setCalibrationFunctionGrade(int calibrationFunctionGrade) {
        this.calibrationFunctionGrade = calibrationFunctionGrade;
    }

    public String getCalibrationFunctionParameters() {
        return calibrationFunctionParameters;
    }

    public void setCalibrationFunctionParameters(String calibrationFunctionParameters) {
        this.calibrationFunctionParameters = calibrationFunctionParameters;
    }

    public int getCalibrationFunctionVersion() {
        return calibrationFunctionVersion;
    }

    public void setCalibrationFunctionVersion(int calibrationFunctionVersion) {
        this.calibrationFunctionVersion = calibrationFunctionVersion;
    }

    public long getKineticsAnalysisTimeInterval() {
        return kineticsAnalysisTimeInterval;
    }

    public void setKineticsAnalysisTimeInterval(long kineticsAnalysisTimeInterval) {
        this.kineticsAnalysisTimeInterval = kineticsAnalysisTimeInterval;
    }

    public long getKineticsAnalysisTotalDuration() {
        return kineticsAnalysisTotalDuration;
    }

    public void setKineticsAnalysisTotalDuration(long kineticsAnalysisTotalDuration) {
        this.kineticsAnalysisTotalDuration = kineticsAnalysisTotalDuration;
    }

    /**
     * Only a resumed record sets this value; there is no setter.
     */
    public String getColFormat() {
        return colFormat;
    }

    /**
     * Replaced by the ExecutorFragment on each change; null until its first publication.
     */
    public ExperimentResultsMetaData getExperimentResultsMetaData() {
        return experimentResultsMetaData;
    }

    public void setExperimentResultsMetaData(ExperimentResultsMetaData experimentResultsMetaData) {
        this.experimentResultsMetaData = experimentResultsMetaData;
    }

    /**
     * Keeps the final record of the analysis and makes it the result of this activity: RESULT_OK
     * with the id of the record in the database ("analysisIdInTheDatabase").
     */
    public void setResult(AnalysisHistoryRecordDescriptor experimentResultRecord) {
        // The record must not be null, since its id goes into the result intent.
        this.experimentResultRecord = experimentResultRecord;

        Intent resultIntent = new Intent();
        resultIntent.putExtra("analysisIdInTheDatabase", experimentResultRecord.getId());
        // Calls the framework's two-argument setResult, which the caller receives once this
        // activity finishes; a later call replaces it.
        setResult(Activity.RESULT_OK, resultIntent);
    }

    public AnalysisHistoryRecordDescriptor getExperimentResultRecord() {
        return experimentResultRecord;
    }

    /**
     * Optical path chosen for the cuvette of the colour analysis in its read-sample block, or -1
     * while it has not been chosen (or the analysis has no such block).
     */
    public float getColorAnalysisOpticalPath() {
        // Only the first read-sample block in the list is asked; executorFragment must already be
        // set.
        ArrayList<ExperimentBlockFragment> fragments = executorFragment.getAnalysisFragmentList();
        if (fragments != null) {
            for (ExperimentBlockFragment fragment : fragments) {
                if (fragment instanceof ReadSampleRootFragment) {
                    // Returns whatever that block reports, including its own value for an unchosen
                    // path.
                    return ((ReadSampleRootFragment) fragment).getOpticalPathValue();
                }
            }
        }
        // -1 when the list is null or holds no block of that type.
        return -1;
    }

    ////////////////* EXECUTOR FRAGMENT *////////////////

    public ArrayList<ExperimentAnalysisData> getStepResults() {
        // Every method in this section delegates to executorFragment, which must be set by
        // onCreate before any block calls in.
        return executorFragment.getStepResults();
    }

    public String getExperimentName() {
        return executorFragment.getExperimentName();
    }

    public String getExperimentMethodId() {
        return executorFragment.getExperimentMethodId();
    }

    public String getCurrentAnalysisTypes() {
        return executorFragment.getCurrentAnalysisTypes();
    }

    public String getAnalysisFilesFolder() {
        return executorFragment.getAnalysisFilesFolder();
    }

    /**
     * The same flag lets manageBackPressed close the activity without confirmation.
     */
    public boolean getAnalysisIsOver() {
        return executorFragment.getAnalysisTerminated();
    }

    public int getAppSectionsPagerAdapterCount() {
        return executorFragment.getAppSectionsPagerAdapterCount();
    }

    /**
     * The backup state comes back as a Gson JsonObject built by the fragment.
     */
    public JsonObject getAnalysisStepsStateForBackup() {
        return executorFragment.getAnalysisStepsStateForBackup();
    }

    public void setAnalysisStepsStateForBackup(JsonObject analysisStepsStateForBackup) {
        executorFragment.setAnalysisStepsStateForBackup(analysisStepsStateForBackup);
    }

    public float getAnalysisLambda() {
        return executorFragment.getAnalysisLambda();
    }

    public void setAnalysisLambda(float analysisLambda) {
        executorFragment.setAnalysisLambda(analysisLambda);
    }

    public String getAnalysisMeasureUnit() {
        return executorFragment.getAnalysisMeasureUnit();
    }

    public void setAnalysisMeasureUnit(String analysisMeasureUnit) {
        executorFragment.setAnalysisMeasureUnit(analysisMeasureUnit);
    }

    public float getAnalysisLowerThreshold() {
        return executorFragment.getCurrentAnalysisLowerThreshold();
    }

    public float getAnalysisUpperThreshold() {
        return executorFragment.getCurrentAnalysisUpperThreshold();
    }

    public void setAnalysisThresholds(float lowerThreshold, float upperThreshold) {
        executorFragment.setAnalysisThresholds(lowerThreshold, upperThreshold);
    }

    public void updateEthanolThresholdsRange(float lowerThreshold, float upperThreshold) {
        executorFragment.updateEthanolThresholdsRange(lowerThreshold, upperThreshold);
    }

    public ArrayList<FreeSo2UsResult> getFreeSo2UsResults() {
        return executorFragment.getFreeSo2UsResults();
    }

    public String getIptColor(String sampleName) {
        return executorFragment.getIptColor(sampleName);
    }

    public ArrayList<SampleTag> getTagsForSample(int position, String colorSampleBlockId, Boolean isDegustation) {
        return executorFragment.getTagsForSample(position, colorSampleBlockId, isDegustation);
    }

    public ExperimentAnalysisData getExperimentAnalysisDataBasedOnBlockIdAndSampleName(String sampleName, String colorSampleBlockId) {
        return executorFragment.getExperimentAnalysisDataBasedOnBlockIdAndSampleName(sampleName, colorSampleBlockId);
    }

    public void logStepResults(int callingSectionIndex) {
        executorFragment.logStepResults(callingSectionIndex);
    }

    public void moveStepResultFromTo(String colorSampleBlockId, int fromPosition, int toPosition) {
        executorFragment.moveStepResultFromTo(colorSampleBlockId, fromPosition, toPosition);
    }

    public void deleteSample(int position, String colorSampleBlockId) {
        executorFragment.deleteSample(position, colorSampleBlockId);
    }

    public void renameSample(int position, String newName, String colorSampleBlockId) {
        executorFragment.renameSample(position, newName, colorSampleBlockId);
    }

    public void reReadColorSampleUpdate(int position, ExperimentAnalysisData newExperimentAnalysisData, String colorSampleBlockId) {
        executorFragment.reReadColorSampleUpdate(position, newExperimentAnalysisData, colorSampleBlockId);
    }

    public void updateTagsInStepResultsForColorAnalysis(int position, ArrayList<SampleTag> newTags) {
        executorFragment.updateTagsInStepResultsForColorAnalysis(position, newTags);
    }

    /**
     * Sets the id of the colour sample with that name in the step results ("" removes it).
     */
    public void updateColorSampleId(String sampleName, String sampleId) {
        // Calls the same fragment method as updateSampleId below.
        executorFragment.updateSampleId(sampleName, sampleId);
    }

    public void deltaERefSet() {
        executorFragment.deltaERefSet();
    }

    public void updateDark(String value) {
        executorFragment.updateDark(value);
    }

    public boolean deleteAnalysisHistoryRecordOnError() {
        return executorFragment.deleteAnalysisHistoryRecordOnError();
    }

    public void renameDatasetSample(String oldName, String newName) {
        executorFragment.renameDatasetSample(oldName, newName);
    }

    /**
     * A sample added to the dataset while the readings are running takes the next oven slot, which
     * is freed of its "X".
     */
    public void addDatasetSample(int samplesNumber) {
        // With samplesNumber samples filling slots from zero, the newest sits at slot
        // samplesNumber - 1: with 4 samples, slot 3 loses its "X".
        SmartLog.d(logTag, "A sample has been added to the dataset, which now holds " + samplesNumber + " samples");

        leftSectionFragment.removeXFromOvenSlot(samplesNumber - 1);
    }

    /**
     * Removes the readings of a dataset sample and updates the left section: the samples counter
     * (shown once the readings have started, as when a sample is added) and the oven slots left
     * unused.
     */
    public void removeDatasetSample(String sampleName, String samplesCounterText, int samplesNumber, int currentPosition, Boolean serialExecution) {
        // The serial flag and page position appear only in this log line.
        SmartLog.d(logTag, "Removing " + sampleName + " from the dataset (" + (serialExecution ? "serial" : "parallel") + " execution, page " + currentPosition + ")");

        // The readings are removed first, then the left section is brought in line.
        executorFragment.removeDatasetSample(sampleName);

        // A removal on page 3 or later updates the counter; on page 2 or earlier it is left as it
        // is.
        if (currentPosition > 2) {
            leftSectionFragment.specifySamplesNumber(samplesCounterText);
        }

        // The remaining count is passed as the nextSlot of writeXOnUnusedSlots, so with 3 samples
        // left index 3 is the first unused slot, the same zero-based numbering addDatasetSample
        // uses.
        leftSectionFragment.writeXOnUnusedSlots(samplesNumber);
    }

    public void updateDilutionFactor(String sampleName, String dilutionFactor) {
        executorFragment.updateDilutionFactor(sampleName, dilutionFactor);
    }

    /**
     * Calls the same fragment method as updateColorSampleId above.
     */
    public void updateSampleId(String sampleName, String sampleId) {
        executorFragment.updateSampleId(sampleName, sampleId);
    }

    public void updateNumericalAnalysisSampleData(String newSampleName, String sampleName, String newBatch, String[] newTags) {
        executorFragment.updateNumericalAnalysisSampleData(newSampleName, sampleName, newBatch, newTags);
    }

    public void updateNumericalAnalysisSampleDataBatch(String sampleName, String batch) {
        executorFragment.updateNumericalAnalysisSampleDataBatch(sampleName, batch);
    }

    public void updateNumericalAnalysisSampleTags(String[] tags, String sampleName) {
        executorFragment.updateNumericalAnalysisSampleTags(tags, sampleName);
    }

    /**
     * The column getters and setters below read and write through to executorFragment; this
     * activity keeps no copy of them.
     */
    public String getColExecution() {
        return executorFragment.getColExecution();
    }

    public void setColExecution(String colExecution) {
        executorFragment.setColExecution(colExecution);
    }

    public String getColContainerName() {
        return executorFragment.getColContainerName();
    }

    public void setColContainerName(String colContainerName) {
        executorFragment.setColContainerName(colContainerName);
    }

    public String getColContainerKind() {
        return executorFragment.getColContainerKind();
    }

    public void setColContainerKind(String colContainerKind) {
        executorFragment.setColContainerKind(colContainerKind);
    }

    public String getColContainerVolume() {
        return executorFragment.getColContainerVolume();
    }

    public void setColContainerVolume(String colContainerVolume) {
        executorFragment.setColContainerVolume(colContainerVolume);
    }

    public String getColContainerMaterial() {
        return executorFragment.getColContainerMaterial();
    }

    public void setColContainerMaterial(String colContainerMaterial) {
        executorFragment.setColContainerMaterial(colContainerMaterial);
    }

    public String getColContainerFillingDate() {
        return executorFragment.getColContainerFillingDate();
    }

    public void setColContainerFillingDate(String colContainerFillingDate) {
        executorFragment.setColContainerFillingDate(colContainerFillingDate);
    }

    public String getColContentState() {
        return executorFragment.getColContentState();
    }

    public void setColContentState(String colContentState) {
        executorFragment.setColContentState(colContentState);
    }

    public String getColContentColor() {
        return executorFragment.getColContentColor();
    }

    public void setColContentColor(String colContentColor) {
        executorFragment.setColContentColor(colContentColor);
    }

    public String getColContentKind() {
        return executorFragment.getColContentKind();
    }

    public void setColContentKind(String colContentKind) {
        executorFragment.setColContentKind(colContentKind);
    }

    public String getColContentVariety() {
        return executorFragment.getColContentVariety();
    }

    public void setColContentVariety(String colContentVariety) {
        executorFragment.setColContentVariety(colContentVariety);
    }

    public String getColContentQuantity() {
        return executorFragment.getColContentQuantity();
    }

    public void setColContentQuantity(String colContentQuantity) {
        executorFragment.setColContentQuantity(colContentQuantity);
    }

    public String getColContentYear() {
        return executorFragment.getColContentYear();
    }

    public void setColContentYear(String colContentYear) {
        executorFragment.setColContentYear(colContentYear);
    }

    public String getColVineyard() {
        return executorFragment.getColVineyard();
    }

    public void setColVineyard(String colVineyard) {
        executorFragment.setColVineyard(colVineyard);
    }

    public String getColDepartment() {
        return executorFragment.getColDepartment();
    }

    public void setColDepartment(String colDepartment) {
        executorFragment.setColDepartment(colDepartment);
    }

    public String getColFarm() {
        return executorFragment.getColFarm();
    }

    public void setColFarm(String colFarm) {
        executorFragment.setColFarm(colFarm);
    }

    public String getColWarehouse() {
        return executorFragment.getColWarehouse();
    }

    public void setColWarehouse(String colWarehouse) {
        executorFragment.setColWarehouse(colWarehouse);
    }

    ////////////////* LEFT SECTION *////////////////

    public void addSectionTitle(String title) {
        // Every method in this section delegates to leftSectionFragment, set in onCreate.
        leftSectionFragment.addSectionTitle(title);
    }

    public void setSectionImageBackground(int resourceId) {
        // The fragment receives a Drawable, loaded here with this activity's context from the
        // resource id.
        Drawable image = ContextCompat.getDrawable(this, resourceId);
        leftSectionFragment.setSectionImageBackground(image);
    }

    public void addMethodTitle(String methodTitle) {
        leftSectionFragment.addMethodTitle(methodTitle);
    }

    public void addTitleLabelToLeftSection(String title) {
        leftSectionFragment.addTitleLabelToList(title);
    }

    public void addSubtitleLabelToLeftExecutor(String subtitle) {
        leftSectionFragment.addSubtitleLabelToLeftExecutor(subtitle);
    }

    public void replaceTextInLastLeftExecutorLabel(String newLabelText) {
        leftSectionFragment.replaceTextInLastLeftExecutorLabel(newLabelText);
    }

    public void addKitInfo(float start, float end, String unit, String ref) {
        leftSectionFragment.addKitInfo(start, end, unit, ref);
    }

    public void hideKitData() {
        leftSectionFragment.hideKitData();
    }

    public void setBatchLeftColumnText(String batch) {
        leftSectionFragment.setBatchNumberText(batch);
    }

    public void setBestBeforeLeftColumnText(String bestBefore) {
        leftSectionFragment.setBestBeforeText(bestBefore);
    }

    public void specifySamplesNumber(String samplesNumber) {
        leftSectionFragment.specifySamplesNumber(samplesNumber);
    }

    public void specifyCurrentSamplesName(String sampleName) {
        leftSectionFragment.specifyCurrentSamplesName(sampleName);
    }

    /**
     * specifySampleId and updateSampleIdLeftSection reach the same fragment method.
     */
    public void specifySampleId(String sampleId) {
        leftSectionFragment.specifySampleId(sampleId);
    }

    public void updateSampleIdLeftSection(String sampleId) {
        leftSectionFragment.specifySampleId(sampleId);
    }

    /**
     * The two dilution-factor methods also reach one fragment method.
     */
    public void specifySampleDilutionFactor(String dilutionFactor) {
        leftSectionFragment.specifySampleDilutionFactor(dilutionFactor);
    }

    public void updateDilutionFactorLeftSection(String dilutionFactor) {
        leftSectionFragment.specifySampleDilutionFactor(dilutionFactor);
    }

    public void updateIptWineColorLeftSection(String iptWineColor) {
        leftSectionFragment.specifyIptWineColor(iptWineColor);
    }

    public void disableOrEnableEditButtons(boolean enable) {
        leftSectionFragment.disableOrEnableEditButtons(enable);
    }

    public void toggleDatasetDetailButtonVisibility(int status) {
        leftSectionFragment.toggleDatasetDetailButtonVisibility(status);
    }

    /**
     * status is a View visibility constant.
     */
    public void setOvenSlotsContainer(int status) {
        leftSectionFragment.setOvenSlotsContainerVisibility(status);
    }

    public void animateSlot(int slot) {
        leftSectionFragment.animateSlot(slot);
    }

    public void highlightOvenSlot(int index, String pressedButton) {
        leftSectionFragment.highlightOvenSlot(index, pressedButton);
    }

    public void removeXFromOvenSlot(int slot) {
        leftSectionFragment.removeXFromOvenSlot(slot);
    }

    public void writeXOnUnusedSlots(int nextSlot) {
        leftSectionFragment.writeXOnUnusedSlots(nextSlot);
    }

    public void resetOvenWhenRecoveringAnalysis(int index, String pressedButton, int samplesNumber) {
        leftSectionFragment.resetOvenWhenRecoveringAnalysis(index, pressedButton, samplesNumber);
    }

    public void setTimerContainerVisibility(int status) {
        leftSectionFragment.setTimerContainerVisibility(status);
    }

    /**
     * The duration is passed on unchanged to the left section's timer.
     */
    public void startTimer(int duration) {
        leftSectionFragment.startTimer(duration);
    }

    public void cancelTimerBarAnimation() {
        leftSectionFragment.cancelTimerBarAnimation();
    }

    public void displayDeltaEStuff() {
        leftSectionFragment.displayDeltaEStuff();
    }

    public void displayDeltaERefData(RefForDeltaE ref) {
        leftSectionFragment.displayDeltaERefData(ref);
    }

    public void hideDeltaERefData() {
        leftSectionFragment.hideDeltaERefData();
    }

    public void updateDeltaERefNameInLeftColumn(String name) {
        leftSectionFragment.updateDeltaERefName(name);
    }

    public void setDeltaESwitchStatus(boolean checked) {
        leftSectionFragment.setDeltaESwitchStatus(checked);
    }

    public void disableDeltaESwitchAndButton() {
        leftSectionFragment.disableDeltaESwitchAndButton();
    }

    public void displayLeSaffreEthanolFullAnalysisButton() {
        leftSectionFragment.displayLeSaffreEthanolFullAnalysisButton();
    }

    ////////////////* POPUPS *////////////////

    /**
     * Shows how to perform the Smart Ring Test. When the Smart Ring Test QR code lists the
     * standard of this kit (4th field: JSON array of {"std": kit type, "o": {"v", "t1", "t2"}}),
     * the value the standard must give is shown too.
     */
    public void displaySmartRingTestInstructionsPopup() {
        // The instructions text is always shown; the expected value is appended only when a
        // matching standard is found.
        String message = getString(R.string.smart_ring_test_instructions_exec);

        try {
            // The fourth "|" field holds the standards; a QR code with fewer fields, or one whose
            // field is not a JSON array, throws and only the instructions are shown.
            JsonArray standards = new JsonParser().parse(smartRingTestQR.split("\\|")[3]).getAsJsonArray();
            for (JsonElement standard : standards) {
                JsonObject standardObject = standard.getAsJsonObject();
                // Standards are matched on their "std" code against the kit type, and the loop
                // stops at the first match.
                if (standardObject.get("std").getAsString().equals(getKitType())) {
                    JsonObject qualityParams = standardObject.get("o").getAsJsonObject();
                    // A null unit is shown as "".
                    String unit = getAnalysisMeasureUnit() == null ? "" : getAnalysisMeasureUnit();
                    // The format string receives v, t1 and the unit, in that order; t2 is not
                    // read.
                    message += "\n\n" + getString(R.string.smart_ring_test_expected_value_exec,
                            qualityParams.getAsJsonPrimitive("v").getAsString(),
                            qualityParams.getAsJsonPrimitive("t1").getAsString(), unit);
                    break;
                }
            }
        } catch (Exception e) {
            SmartLog.e(logTag, "SMART_RING_TEST : the standard of the kit could not be read from the Smart Ring Test QR code");
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.smart_ring_test_instructions_title_exec)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null)
                .create().show();
    }

    /**
     * Shows the whole procedure of the ethanol analysis of the kit (materials, sample and reagent
     * pictures of its flow, one per page) and the range it measures.
     */
    public void displayLeSaffreEthanolFullAnalysisButtonPopup() {
        // ETHANOL_MODE chooses between the normal and extended-range flows and the kit type
        // chooses the low or standard one, giving four possible flows.
        boolean normalMode = "normal".equals(ConstantsAndUtils.ETHANOL_MODE);
        String flow;
        if (ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(getKitType())) {
            flow = normalMode ? ConstantsAndUtils.ETHANOL_LOW_1_FLOW_NEW : ConstantsAndUtils.ETHANOL_LOW_1_FLOW_NEW_EXTENDED_RANGE;
        } else {
            flow = normalMode ? ConstantsAndUtils.ETHANOL_1_FLOW_NEW : ConstantsAndUtils.ETHANOL_1_FLOW_NEW_EXTENDED_RANGE;
        }

        // A plain Dialog with its own layout; the views below are found inside it.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.lesaffre_ethanol_full_analysis_popup);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.lesaffreTitleTextView);
        TextView rangeTextView = (TextView) dialog.findViewById(R.id.lesaffreRangeTextView);
        ViewPager picturesPager = (ViewPager) dialog.findViewById(R.id.lesaffrePager);
        Button closeButton = (Button) dialog.findViewById(R.id.lesaffreCloseButton);

        // Only pictures that resolve to drawables end up in the pager.
        ArrayList<Integer> imageIds = new ArrayList<>();
        try {
            JsonObject flowObject = new JsonParser().parse(flow).getAsJsonObject();

            // getIdentifier returns 0 when no resource has that name, so an unknown title keeps
            // the layout's text.
            int titleId = getResources().getIdentifier(flowObject.getAsJsonPrimitive("title").getAsString(), "string", getPackageName());
            if (titleId != 0) {
                titleTextView.setText(titleId);
            }

            // pictures of the materials, of the sample and of the reagent, in the order of the steps
            String[] picturesKeys = {"s0_img", "s2_img", "s5_img"};
            for (String key : picturesKeys) {
                if (flowObject.has(key)) {
                    for (JsonElement picture : flowObject.getAsJsonArray(key)) {
                        // Unknown picture names give 0 and are skipped; a flow without one of the
                        // keys adds nothing for it.
                        int pictureId = getResources().getIdentifier(picture.getAsString(), "drawable", getPackageName());
                        if (pictureId != 0) {
                            imageIds.add(pictureId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A flow that fails to parse still opens the dialog, with the pictures collected
            // before the failure.
            SmartLog.e(logTag, "The ethanol flow could not be read: " + e.getMessage());
        }

        // The range text follows the same ETHANOL_MODE choice as the flow.
        rangeTextView.setText(getString(R.string.lesaffre_text_2, normalMode ? ConstantsAndUtils.ethanolLeSaffreNotExtendedRangeText : ConstantsAndUtils.ethanolLeSaffreExtendedRangeText));

        // The adapter pages through the collected drawable ids in the order they were added.
        picturesPager.setAdapter(new LeSaffreViewPagerAdapter(getApplicationContext(), imageIds));

        // The close button only dismisses the dialog.
        closeButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }
}
