/*
 * Runs the screen for a calibration. onCreate fills the toolbar with battery, charging and
 * temperature state kept in static ConstantsAndUtils fields, then adds a left-section fragment and
 * a CalibrationExecutorFragment that receives the launching intent's extras. Most public methods
 * pass straight through to one of these two fragments, so they can be used only after onCreate has
 * created them. Between onStart and onStop four local broadcast receivers are registered: one
 * closes the activity, two react to Bluetooth LE events, and one refreshes the shared temperature
 * and battery state and, when diagnostics reporting is on, queues a report in the database once a
 * reading has moved far enough from the last one queued. Leaving an unfinished analysis, whether
 * by back, by the toolbar home button or after an error, runs AsyncTaskRunner, which unregisters
 * the experiment block fragments' receivers, can switch the LEDs off, and finishes.
 */
package com.calrerio.smart_analysis.activities;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.CalibrationExecutorFragment;
import com.calrerio.smart_analysis.fragments.ExecutorLeftSectionFragment;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class CalibrationExecutorActivity extends AppCompatActivity {
    /**
     * Tag under which every SmartLog.e call in this class writes.
     */
    private final String logTag = "CalibrationExecutorActivity";
    private Toolbar toolbar;
    /**
     * Set to this in onCreate and read inside the receivers and tasks, where a bare this would
     * mean the anonymous class. It is null until onCreate runs.
     */
    private Context context = null;

    private ExecutorLeftSectionFragment leftSectionFragment = null;
    private CalibrationExecutorFragment calibrationFragment;
    /**
     * Each registration flag is set in onStart and cleared in onStop, so a receiver is never
     * registered twice or unregistered when it is not registered.
     */
    private boolean finishReceiverRegistered = false;
    /**
     * Any local broadcast with the action "finishActivityIntent" closes this activity, but only
     * while it is started, because that is when the receiver is registered.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private TextView temperature1TextView;
    private ImageView chargingImageView;
    private TextView temperature2TextView;
    private boolean messageReceiverRegistered = false;
    private boolean bleReceiversRegistered = false;
    private TextView batteryTextView;

    /**
     * Passed as the sender tag on every LED-off command that AsyncTaskRunner sends.
     */
    private String commandSenderTag = "CalibrationExecutorActivity";
    private AppCompatActivity activity;
    private MainDbDataSource dbDataSource;
    private SharedPreferences preferences;
    /**
     * Stored only through the getter and setter below. Nothing else in this class reads it.
     */
    private ExperimentResultsMetaData resultsMetaData;

    public ExperimentResultsMetaData getExperimentResultsMetaData() {
        return resultsMetaData;
    }

    public void setExperimentResultsMetaData(ExperimentResultsMetaData resultsMetaData) {
        this.resultsMetaData = resultsMetaData;
    }

    /**
     * Wraps the base context with ViewPump so its interceptors apply to every view inflated by
     * this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * The left-section fragment is created in onCreate, so this and the other left-section
     * forwarders need onCreate to have run.
     */
    public void addSectionTitle(String title) {
        leftSectionFragment.addSectionTitle(title);
    }

    public void addTitleLabelToLeftSection(String title) {
        leftSectionFragment.addTitleLabelToList(title);
    }

    /**
     * Reads the value from the calibration fragment. This activity keeps no copy of its own.
     */
    public int getBlankIndex() {
        return calibrationFragment.getBlankIndex();
    }

    public void setBlankIndex(int blankIndex) {
        calibrationFragment.setBlankIndex(blankIndex);
    }

    public boolean usePreviousDarkAndRef() {
        return calibrationFragment.usePreviousDarkAndRef();
    }

    public long getMillisUntilReagentsWarmUpFinished() {
        return calibrationFragment.getMillisUntilReagentsWarmUpFinished();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply the toolbar and the two fragment containers used below.
        setContentView(R.layout.executor_activity_layout);
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // These flags let the window appear over the lock screen, turn the display on, and keep
        // the screen awake while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // With ADJUST_PAN the soft keyboard pans the window to the focused field instead of
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        context = this;
        activity = this;
        // Used only by the diagnostics tasks in messageReceiver, which store reports that have not
        // yet been uploaded.
        dbDataSource = new MainDbDataSource(this);
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            ImageView iv = (ImageView) toolbar.findViewById(R.id.batteryIV);
            // Starts from the battery drawable that a battery update last chose, so the icon is
            // right before any new reading arrives.
            iv.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
            chargingImageView = toolbar.findViewById(R.id.isChargingIV);
            if (ConstantsAndUtils.isCharging) {
                chargingImageView.setVisibility(View.VISIBLE);
            } else {
                chargingImageView.setVisibility(View.GONE);
            }

        }
        temperature1TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        // Shows the last reading that messageReceiver stored in the shared static field.
        temperature1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
        // The preference falls back to ConstantsAndUtils.COLOR_ONLY_APP_MODE when it has never
        // been written.
        boolean onlyColorMode = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE);
        if (onlyColorMode) {
            // In color-only mode the temperature is hidden
            temperature1TextView.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperature1TextView.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        temperature2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        // Sensor 2's text is always set, but this code makes it visible only in debug builds that
        // are not in demo mode. Otherwise the layout's own visibility applies.
        temperature2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);

        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
            temperature2TextView.setVisibility(View.VISIBLE);
        }
        batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
        // An empty string means no battery reading has arrived yet, so the label keeps its layout
        // text.
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
        }
        if (getSupportActionBar() != null) {
            TextView titleTextView = findViewById(R.id.toolbarTitle);
            titleTextView.setText(getResources().getString(R.string.calibration_running));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

        }
        // Two separate transactions are committed. A commit runs later, not right away, so the
        // fragments' views do not exist yet when onCreate returns.
        leftSectionFragment = new ExecutorLeftSectionFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.containerLeftSection, leftSectionFragment, "ExecutorLeftSectionFragment").commit();
        calibrationFragment = new CalibrationExecutorFragment();
        // The extras of the intent that started this activity become the calibration fragment's
        // arguments as they are.
        calibrationFragment.setArguments(getIntent().getExtras());
        // AsyncTaskRunner finds this fragment again by the tag "CalibrationExecutorFragment", so
        // the two strings must stay the same.
        getSupportFragmentManager().beginTransaction().add(R.id.container, calibrationFragment, "CalibrationExecutorFragment").commit();

    }

    public void setSectionImageBackground(int resourceId) {
        // Resolves the resource id to a drawable before handing it to the left section.
        Drawable image = ContextCompat.getDrawable(this, resourceId);
        leftSectionFragment.setSectionImageBackground(image);
    }

    public void specifySamplesNumber(String experimentSamplesNumber) {
        leftSectionFragment.specifySamplesNumber(experimentSamplesNumber);
    }

    public String getExperimentName() {
        return calibrationFragment.getExperimentName();
    }

    public void setExperimentName(String experimentName) {
        calibrationFragment.setExperimentName(experimentName);
    }

    /**
     * Hides the keyboard for the window the given view is attached to. The view must have a window
     * token.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(
                        AppCompatActivity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    /**
     * Adds no items of its own, so only the home button reaches onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow takes the same path as the hardware back button.
            case android.R.id.home: {
                manageBackPressed();
                return true;
            }
            default: {

                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        manageBackPressed();
    }


    /**
     * Finishes at once if the fragment reports the analysis as terminated. Otherwise it asks
     * first: Exit runs the AsyncTaskRunner cleanup, and Cancel, with a null listener, only closes
     * the dialog.
     */
    private void manageBackPressed() {
        if (calibrationFragment != null && calibrationFragment.getAnalysisTerminated()) {
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.analysis_back_title))
                    .setMessage(getResources().getString(R.string.analysis_back_msg))
                    .setPositiveButton(getResources().getString(R.string.dialog_exit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new AsyncTaskRunner().execute();

                        }
                    }).setNegativeButton(getResources().getString(R.string.dialog_cancel), null).create().show();
        }
    }

    /**
     * Returns the calibration fragment's own list of step results.
     */
    public ArrayList<ExperimentAnalysisData> getStepResults() {
        return calibrationFragment.getStepResults();
    }

    public void removeElementFromStepResults(int index) {
        calibrationFragment.removeElementFromStepResults(index);
    }

    /**
     * Puts the stored temperatures back on screen when the activity returns to the front. The
     * battery text changes only when a reading exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        temperature1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
        temperature2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
        }
    }

    /**
     * Registers the receivers that onStop removes. The flags keep a second onStart without an
     * onStop from registering them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!finishReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finishActivityIntent"));
            finishReceiverRegistered = true;
        }
        if (!messageReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
            messageReceiverRegistered = true;

        }
        if (!bleReceiversRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, new IntentFilter("BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(this).registerReceiver(startBleReceiver, new IntentFilter("START_USING_BLE"));
            bleReceiversRegistered = true;
        }
        // A sensor field that is still empty is skipped, so the label keeps its current text.
        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && toolbar != null) {
            TextView temperatureTextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
            temperatureTextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
        }
        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && toolbar != null) {
            TextView temperatureTextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
            temperatureTextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
        }
        if (toolbar != null && chargingImageView != null) {
            if (ConstantsAndUtils.isCharging) {
                chargingImageView.setVisibility(View.VISIBLE);
            } else {
                chargingImageView.setVisibility(View.GONE);
            }

        }
        // Sets the icon by threshold: 90 or more is full, 60 or more is 80, 30 or more is 50, 20
        // or more is 20, and anything lower is empty. For example "45" gives 45.0, which is below
        // 60 but at least 30, so ic_battery_50 is shown. The chosen drawable is saved statically
        // for the next onCreate.
        if (!"".equals(ConstantsAndUtils.currentBattery) && toolbar != null) {
            TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
            ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
            // messageReceiver stores the temperature_not_available text as the battery value when
            // a report has no battery extra. Matching it here avoids parsing text that is not a
            // number.
            if (getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
                // No numeric reading is available, so the icon is left as it is.
            } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90.0F) {
                batteryImageView.setImageResource(R.drawable.ic_battery_100);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
            } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60.0F) {
                batteryImageView.setImageResource(R.drawable.ic_battery_80);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
            } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30.0F) {
                batteryImageView.setImageResource(R.drawable.ic_battery_50);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
            } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20.0F) {
                batteryImageView.setImageResource(R.drawable.ic_battery_20);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
            } else {
                // Below 20 the empty icon is shown, and a toast appears only if the reading fell
                // since the previous one. For example, previous "19" and current "15" gives a
                // toast, while two equal readings do not. A previous value that will not parse,
                // such as an empty string, is caught and logged.
                batteryImageView.setImageResource(R.drawable.ic_battery_0);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                try {
                    if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                        Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                }
            }
        }
    }

    /**
     * Removes exactly the receivers that onStart registered, so nothing in this activity reacts to
     * broadcasts while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (finishReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
            finishReceiverRegistered = false;
        }
        if (messageReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            messageReceiverRegistered = false;
        }
        if (bleReceiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(startBleReceiver);
            bleReceiversRegistered = false;
        }
    }

    /**
     * Branches on the "BLE_INTENT_FILTER_ACTION" extra. A missing or unknown action matches no
     * branch, because each equals is called on the literal.
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filterAction = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");
            if ("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(filterAction)) {
                SmartLog.e(logTag, "Disconnected from the device");
            } else if ("BLE_CONNECTED_TO_DEVICE_INTENT_FILTER".equals(filterAction)) {
                SmartLog.e(logTag, "Connected to the device");
                // A reconnect closes the disconnected dialog that the device-not-found branch may
                // have opened.
                calibrationFragment.dismissDisconnectedFromBLEDialog();
            } else if ("ENABLE_BLE".equals(filterAction)) {
                SmartLog.e(logTag, "BLE is disabled. Asking to enable it...");
                // The activity is passed so that the Bluetooth enable request can be started from
                // it.
                ConstantsAndUtils.enableBluetooth(activity);
            } else if ("BLE_INTENT_FILTER_DEVICE_NOT_FOUND".equals(filterAction)) {
                // The dialog is opened through runOnUiThread because it touches the fragment's
                // views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        calibrationFragment.displayDisconnectedFromBLEDialog();
                    }
                });
            }
        }
    };

    /**
     * A "START_USING_BLE" broadcast only closes the fragment's disconnected dialog. Any exception
     * from that is logged.
     */
    private BroadcastReceiver startBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                calibrationFragment.dismissDisconnectedFromBLEDialog();
            } catch (Exception e) {
                SmartLog.e(logTag, "An error occurred in showing the dialog.");
            }
        }
    };


    /**
     * Branches on the "MESSAGE_TYPE_DELIVERED" extra, compared without regard to case. The types
     * "MESSAGE_TYPE_ERROR" and "COMMUNICATION_ERROR" are accepted and ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageDeliveredType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageDeliveredType.equalsIgnoreCase("thermo_monitor")) {
                String tempContent = intent.getStringExtra("content");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");
                // The shared fields are written before the UI, so onStart, onResume and the
                // diagnostics task below all see the new readings.
                ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperature2;
                if (toolbar != null) {
                    ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(temperature1);
                    TextView temperature2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperature2TextView.setText(temperature2);
                    if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                        toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
                        temperature2TextView.setVisibility(View.VISIBLE);
                    }
                }

                // The threshold check and the database write run on a background thread through an
                // AsyncTask.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected void onPostExecute(Void param) {

                        }

                        @Override
                        protected Void doInBackground(Void... param) {
                            try {

                                // Skips a sensor whose value is empty or equals the not-available
                                // text, since neither parses as a number.
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1)) {
                                    float currentTemperature1 = Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1);
                                    float lastTemperature1 = Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer);
                                    // The change is measured from the last value queued, not from
                                    // the previous reading. If the minimum were 0.5, a last value
                                    // of "36.0" and a current one of "36.8" give 0.8, which is
                                    // queued.
                                    float temperatureDifference = Math.abs(currentTemperature1 - lastTemperature1);
                                    // Float.compare(...) > 0 means strictly greater, so a change
                                    // exactly equal to the minimum is not queued.
                                    if (Float.compare(temperatureDifference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        /* More than the minimum difference from the last sent value */
                                        String diagnosticsReportJson = ConstantsAndUtils.createDiagnosticsTemperature1Json(CalibrationExecutorActivity.this.context);
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsReportJson, ConstantsAndUtils.TEMPERATURE1);
                                        // The reference value moves only after the report is
                                        // stored, so slow drift builds up until it crosses the
                                        // minimum.
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                                    }
                                }

                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2)) {
                                    float currentTemperature2 = Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2);
                                    float lastTemperature2 = Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer);
                                    float temperatureDifference = Math.abs(currentTemperature2 - lastTemperature2);
                                    if (Float.compare(temperatureDifference, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        /* More than the minimum difference from the last sent value */
                                        String diagnosticsReportJson = ConstantsAndUtils.createDiagnosticsTemperature2Json(CalibrationExecutorActivity.this.context);
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsReportJson, ConstantsAndUtils.TEMPERATURE2);
                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;

                        }

                    }.execute();
                }
            } else if (messageDeliveredType.equalsIgnoreCase("BATTERY_CHARGE")) {
                // The broadcast carries no data. The icon follows the static isCharging flag,
                // which this class never sets.
                if (toolbar != null) {
                    if (ConstantsAndUtils.isCharging) {
                        chargingImageView.setVisibility(View.VISIBLE);
                    } else {
                        chargingImageView.setVisibility(View.GONE);
                    }

                }
            } else if (messageDeliveredType.equalsIgnoreCase("device_monitor")) {
                String deviceContent = intent.getStringExtra("content");
                String batteryPercentage = intent.getStringExtra("battery");

                // The old value is saved as previousBattery before it is overwritten, so the
                // low-battery toast compares two readings in a row. A report without a battery
                // extra stores the not-available text instead.
                if (batteryPercentage != null) {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = batteryPercentage;
                } else {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }
                if (toolbar != null) {

                    TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
                    // A missing extra shows the not-available text. An empty string leaves the
                    // label as it was.
                    if (batteryPercentage != null) {
                        if (!"".equals(batteryPercentage)) {
                            batteryTextView.setText(batteryPercentage + "%");
                        }
                    } else {
                        batteryTextView.setText(getString(R.string.temperature_not_available));
                    }
                    // Uses the same thresholds and the same saved drawable as onStart.
                    if (batteryPercentage != null && !"".equals(batteryPercentage)) {
                        if (Float.parseFloat(batteryPercentage) >= 90.0F) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_100);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                        } else if (Float.parseFloat(batteryPercentage) >= 60.0F) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_80);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                        } else if (Float.parseFloat(batteryPercentage) >= 30.0F) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_50);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                        } else if (Float.parseFloat(batteryPercentage) >= 20.0F) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_20);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                        } else {
                            batteryImageView.setImageResource(R.drawable.ic_battery_0);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                            try {
                                // Compares the two static values that were just updated above, so
                                // the toast shows only when the reading dropped.
                                if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                    Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }


                // Battery diagnostics follow the same queue-on-change pattern as the temperature
                // ones.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected void onPostExecute(Void param) {

                        }

                        @Override
                        protected Void doInBackground(Void... param) {
                            try {
                                // The JSON is built before the comparison and is stored only if
                                // the change is large enough.
                                String batteryDiagnosticsReportJson = ConstantsAndUtils.createDiagnosticsBatteryJson(CalibrationExecutorActivity.this.context, ConstantsAndUtils.currentBattery);
                                // When currentBattery holds the not-available text this parse
                                // throws. The exception is caught, so nothing is queued and the
                                // reference value stays the same.
                                float currentBattery = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                float lastBatteryValueSentToDiagnostics = Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                float batteryDifference = Math.abs(lastBatteryValueSentToDiagnostics - currentBattery);
                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + currentBattery + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                // If the minimum were 5, a last value of "80" and a current one of
                                // "74" differ by 6, so a report is queued and "74" becomes the new
                                // reference.
                                if (Float.compare(batteryDifference, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {  /* More than some % difference between current and last value */
                                    ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + batteryDiagnosticsReportJson);
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(batteryDiagnosticsReportJson, ConstantsAndUtils.BATTERY);
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                } else {
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                }

            } else if (messageDeliveredType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // Not handled
            } else if (messageDeliveredType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                // Not handled
            }
        }
    };

    /**
     * Hands the re-read data for the given position to the calibration fragment.
     */
    public void reReadSampleUpdate(final int position, final ExperimentAnalysisData newAnalysisData) {
        calibrationFragment.reReadSampleUpdate(position, newAnalysisData);
    }

    public ArrayList<CalibrationSample> getCalibrationSamples() {
        return calibrationFragment.getCalibrationSamples();
    }

    public void saveCalibrationSample(CalibrationSample calibrationSample) {
        calibrationFragment.saveCalibrationSample(calibrationSample);
    }

    public void clearStepResults() {
        calibrationFragment.clearStepResults();
    }

    public void removeCalibrationSampleFromList(int removeSamplePosition) {
        calibrationFragment.removeCalibrationSampleFromList(removeSamplePosition);
    }

    public void updateCalibrationSample(int updatedSamplePosition, CalibrationSample calibrationSample) {
        calibrationFragment.updateCalibrationSample(updatedSamplePosition, calibrationSample);
    }

    /**
     * Runs the same cleanup as a confirmed Exit, but without asking the user first.
     */
    public void forceEndAnalysisWhenErrorOccurs() {
        new AsyncTaskRunner().execute();
    }

    /**
     * Shows an indeterminate progress dialog, then in the background unregisters the receivers of
     * every experiment block fragment, closes the dialog, optionally sends LED-off commands, and
     * calls finish. The dialog field is shared between onPreExecute and doInBackground.
     */
    private class AsyncTaskRunner extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Built from the activity context stored in onCreate, using the custom progress dialog
            // theme.
            progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... param) {

            // Looks the fragment up by the tag given in onCreate and casts it, so the fragment
            // must still be attached under that tag.
            ArrayList<ExperimentBlockFragment> list = ((CalibrationExecutorFragment) getSupportFragmentManager().findFragmentByTag("CalibrationExecutorFragment")).getAnalysisFragmentList();
            for (int i = 0; i < list.size(); i++) {
                // Each block fragment's receivers are removed before the activity ends, so they
                // stop reacting to broadcasts.
                list.get(i).unRegisterBroadcastReceiver();
            }
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
            }
            // Sends one "led_management_off" command for each index from 0 to LEDS_NUMBER minus 1.
            // For example, LEDS_NUMBER 4 sends parameter_id "0" through "3". finish is called in
            // both branches.
            if (ConstantsAndUtils.TURN_LEDS_OFF) {
                // Turn every LED off before leaving
                for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                    HashMap<String, String> paramsMap = new HashMap<>();
                    // The LED index is sent as a string, since the parameter map holds only
                    // strings.
                    paramsMap.put("parameter_id", "" + i);
                    NetworkCommunicationUtils.sendCommand(context, "led_management_off", paramsMap, null, commandSenderTag);
                }
                finish();
            } else finish();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }
}
