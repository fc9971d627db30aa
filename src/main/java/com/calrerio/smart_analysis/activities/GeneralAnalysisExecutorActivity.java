/*
 * Hosts the screen that runs a general analysis. onCreate builds a toolbar with temperature,
 * battery and charging indicators and adds a GeneralAnalysisExecutorFragment, and most public
 * getters and setters here simply forward to that fragment. Between onStart and onStop the
 * activity listens for local broadcasts (device status messages, BLE connection changes, a finish
 * request and a restart request) and for location updates, which back getLatitude and
 * getLongitude. Status messages update shared static fields in ConstantsAndUtils and the toolbar,
 * and may queue diagnostics rows in the local database from background tasks. Leaving an
 * unfinished analysis goes through a confirmation dialog and then AsyncTaskRunner, which
 * unregisters the block fragments' receivers, optionally switches the LEDs off and finishes the
 * activity.
 */
package com.calrerio.smart_analysis.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.fragments.GeneralAnalysisExecutorFragment;
import com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer.GeneralAnalysisReadSampleRootFragment;
import com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer.GeneralAnalysisResumeFragment;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonObject;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity hosting the execution of a general analysis.
 */
public class GeneralAnalysisExecutorActivity extends AppCompatActivity implements LocationListener {

    /**
     * Tag passed to the SmartLog calls in this class.
     */
    private final String logTag = "GenAnalExecActivity";

    /**
     * Both activity and context are set to this in onCreate, so the anonymous receivers and
     * AsyncTasks can pass the activity wherever an Activity or Context is needed. Both are null
     * before onCreate runs.
     */
    private AppCompatActivity activity;

    private Context context = null;

    /**
     * Created and added in onPreExecute of the AsyncTask started by onCreate. Nearly every public
     * accessor below forwards to it, so those calls need it to be non-null.
     */
    private GeneralAnalysisExecutorFragment executorFragment;

    /**
     * Each registration flag lets onStart register and onStop unregister its receiver once.
     * Repeated start/stop cycles therefore neither register a receiver twice nor unregister one
     * that is not registered.
     */
    private boolean isFinishReceiverRegistered = false;

    /**
     * One flag covers both bleReceiver and bleStartReceiver, because they are always registered
     * and unregistered together.
     */
    private boolean isBleReceiverRegistered = false;

    //initialize the SharedPreferences object
    private SharedPreferences sharedPreferences;

    /**
     * The toolbar and its status views are looked up in onCreate, refreshed in onResume and
     * onStart, and updated by messageReceiver.
     */
    private Toolbar toolbar;
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    /**
     * Assigned only when the toolbar exists. BATTERY_CHARGE messages and onStart set its
     * visibility from ConstantsAndUtils.isCharging.
     */
    private ImageView chargingIcon;

    /**
     * Holds the menu passed to the last onCreateOptionsMenu call; getMenu returns it.
     */
    private Menu menu;

    /**
     * Broadcast Receiver that closes the activity
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Triggered by a local broadcast with action finishActivityIntent. The receiver is
            // registered only between onStart and onStop, so a request sent while the activity is
            // stopped is not received.
            finish();
        }
    };

    /**
     * Broadcast Receiver used to restart the general analysis by using
     * previous dark and ref
     */
    private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        // Triggered by the restartAnalysisUsingPreviousDarkAndRef broadcast; the restart logic
        // itself lives in the fragment.
        @Override
        public void onReceive(Context context, Intent intent) {
            //RE-run again the general analysis using the previously recorded dark and ref
            executorFragment.restartGeneralAnalysisByUsingPreviousDarkAndRef();
        }
    };

    /**
     * Same role as the other registration flags, for restartReceiver.
     */
    private boolean isRestartReceiverRegistered = false;

    /**
     * Same role as the other registration flags, for messageReceiver.
     */
    private boolean isMessageReceiverRegistered = false;

    //tag used for the commands sent to the device
    private String commandTag = "GeneralAnalysisExecutorActivity";


    /**
     * Metadata correlated to the experiment being shown in this activity.
     */
    private ExperimentResultsMetaData experimentResultsMetaData;


    /**
     * Description of the location where the experiment is performed
     */
    private String locationDescription = "";

    /**
     * Name of the analysis provided by the user
     */
    private String analysisNameProvidedByTheUser = "";

    //Latitude and Longitude of the user's location
    protected LocationManager locationManager;
    /**
     * Most recent location fix, taken from getLastKnownLocation in requestLocationUpdates or from
     * onLocationChanged. It is null until a fix is known, and while it is null getLatitude and
     * getLongitude return -1.
     */
    private Location lastLocation;

    //database
    private MainDbDataSource dbDataSource;

    /**
     * Broadcast Receiver that receives the BLE connection state of the device
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The event kind arrives as the BLE_INTENT_FILTER_ACTION extra of a BLE_INTENT_FILTER
            // broadcast. The comparisons call equals on the string constants, so a missing extra
            // or an unknown value matches no branch and is ignored.
            String action = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");

            if ("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(action)) {

                //show a message saying the BLE is not connected to the device
                SmartLog.e(logTag, "Disconnected from the device");

            } else if ("BLE_CONNECTED_TO_DEVICE_INTENT_FILTER".equals(action)) {

                //show a message saying the BLE is now connected to the device
                SmartLog.e(logTag, "Connected to the device");

                //dismiss the dialog warning the user that the BLE is disconnected to the device
                executorFragment.dismissDisconnectedFromBLEDialog();


            } else if ("ENABLE_BLE".equals(action)) {

                //show an alert asking the user to enable it
                SmartLog.e(logTag, "BLE is disabled. Asking to enable it...");
                // Uses the activity field set in onCreate rather than the receiver's context
                // argument.
                ConstantsAndUtils.enableBluetooth(activity);


            } else if ("BLE_INTENT_FILTER_DEVICE_NOT_FOUND".equals(action)) {


                //show a dialog warning the user that the BLE is disconnected to the device
                runOnUiThread(new Runnable() {
                    // Posted with runOnUiThread so the dialog is shown on the main thread.
                    public void run() {
                        executorFragment.displayDisconnectedFromBLEDialog();
                    }
                });
            }
        }
    };

    //the receiver used when the BLE starts being used
    private BroadcastReceiver bleStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception from the fragment call is logged instead of propagating out of the
            // receiver. This includes the case where executorFragment is still null.
            try {

                //dismiss the dialog warning the user that the BLE is disconnected to the device
                executorFragment.dismissDisconnectedFromBLEDialog();

            } catch (Exception e) {
                SmartLog.e(logTag, "An error occurred in showing the dialog.");
            }
        }
    };

    /**
     * Handles MESSAGE_DELIVERED broadcasts and dispatches on the MESSAGE_TYPE_DELIVERED extra,
     * compared case-insensitively. The MESSAGE_TYPE_ERROR and COMMUNICATION_ERROR branches are
     * empty and change nothing.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String messageTypeDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageTypeDelivered.equalsIgnoreCase("thermo_monitor")) {

                String content = intent.getStringExtra("content");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");

                // Both readings go into shared static fields. onResume and onStart read them back,
                // and the diagnostics task below compares against them.
                ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperature2;

                // The toolbar views are looked up again on every message rather than taken from
                // the cached fields.
                if (toolbar != null) {

                    //update the temperature of sensor1 and sensor2
                    ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(temperature1);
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
                    // The database write runs on an AsyncTask background thread. It reads the
                    // static fields when it runs, not the extras of this message, so a newer
                    // message may already have replaced them by then.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }

                        // For each sensor, a row is queued only when all three hold: the reading
                        // is non-empty, it is not the 'not available' text, and it differs from
                        // the last queued value by strictly more than
                        // minTemperatureDifferenceToUploadToDiagnosticsServer. For example, a
                        // current 25.4 against a last queued 24.9 gives 0.5, which is queued only
                        // if 0.5 exceeds that minimum; an exact tie is not queued. After queuing,
                        // the current value becomes the reference for the next comparison.
                        @Override
                        protected Void doInBackground(Void... params) {

                            //background thread code
                            try {

                                //if the temperature changed by more than the minimum difference, store the value for the upload
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1) && Float.compare(Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {

                                    //get diagnostics json containing one temperature value
                                    String temperatureDiagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature1Json(activity);

                                    //store these values in the local database, waiting to be uploaded to the server
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temperatureDiagnosticsJson, ConstantsAndUtils.TEMPERATURE1);

                                    //update the last temperature value uploaded
                                    ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;

                                }

                                //if the temperature changed by more than the minimum difference, store the value for the upload
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2) && Float.compare(Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {

                                    //get diagnostics json containing one temperature value
                                    String temperature2DiagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature2Json(activity);

                                    //store these values in the local database, waiting to be uploaded to the server
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temperature2DiagnosticsJson, ConstantsAndUtils.TEMPERATURE2);

                                    //update the last temperature value uploaded
                                    ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;

                                }

                            } catch (Exception e) {
                                // A value that does not parse as a float makes parseFloat throw,
                                // and the exception is only printed. Both sensors share this try,
                                // so a failure in the first check also skips the second sensor.
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    }.execute();
                }

            } else if (messageTypeDelivered.equalsIgnoreCase("BATTERY_CHARGE")) {


                // Only the icon's visibility changes here. isCharging is read from the static
                // field, which this receiver does not set.
                if (toolbar != null) {
                    if (ConstantsAndUtils.isCharging) {
                        chargingIcon.setVisibility(View.VISIBLE);
                    } else {
                        chargingIcon.setVisibility(View.GONE);
                    }
                }

            } else if (messageTypeDelivered.equalsIgnoreCase("device_monitor")) {

                String content = intent.getStringExtra("content");
                // The battery extra is a percentage string. When it is null, the static
                // currentBattery is set to the 'not available' text instead.
                String battery = intent.getStringExtra("battery");

                // previousBattery is shifted before currentBattery is overwritten. This lets the
                // low-battery check below tell whether the level dropped since the last message.
                if (battery != null) {
                    // assign the previous battery value
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;

                    //update the battery status
                    ConstantsAndUtils.currentBattery = battery;
                } else {

                    // assign the previous battery value
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;

                    //update the battery status
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);

                }

                if (toolbar != null) {
                    //update the battery value
                    TextView batterView = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);

                    // A null battery shows the 'not available' text. An empty string leaves the
                    // label as it was.
                    if (battery != null) {
                        if (!"".equals(battery))
                            batterView.setText(battery + "%");
                    } else {
                        batterView.setText(getString(R.string.temperature_not_available));
                    }

                    //set the battery icon to show the current battery level
                    if (battery != null && !"".equals(battery)) {
                    // Thresholds are tested top-down: 90 or more, then 60, 30 and 20 pick
                    // decreasing icons, and anything below 20 picks the empty icon. For example,
                    // 75 fails the first test and passes >= 60, giving ic_battery_80. The chosen
                    // drawable is saved in previousBatteryImageViewDrawable, which onCreate
                    // applies to the icon of a new instance.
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
                            // The toast appears only when the level fell since the previous
                            // message. For example, previous 18 and current 15 show it, while a
                            // repeated 15 does not. A previous value that does not parse as a
                            // float throws and is only logged.
                            if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                        }
                    }
                    }

                }

                // Battery diagnostics follow the same background-task pattern as the temperature
                // ones, reading the static fields at run time.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            //background thread code
                            try {

                                //get diagnostics json containing the battery value
                                String batteryDiagnosticsJson = ConstantsAndUtils.createDiagnosticsBatteryJson(activity, ConstantsAndUtils.currentBattery);

                                // If currentBattery holds text that does not parse as a float,
                                // parseFloat throws into the catch and nothing is queued. This can
                                // happen when the message carried no battery extra.
                                float currentBattery = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                //we store the value for the upload only if the difference exceeds the minimum
                                float batteryDifference = Math.abs((Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer)) - currentBattery);
                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + currentBattery + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                // A row is queued only when the absolute change from the last
                                // queued level is strictly greater than
                                // minBatteryPercentageToUploadToDiagnosticsServer. For example,
                                // last queued 80 and current 74 give 6, which is queued only if 6
                                // exceeds that minimum; 74 then becomes the reference. The JSON is
                                // built before this check whether or not it is stored.
                                if (Float.compare(batteryDifference, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
                                    ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + batteryDiagnosticsJson);
                                    //store these values in the local database, waiting to be uploaded to the server
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(batteryDiagnosticsJson, ConstantsAndUtils.BATTERY);

                                    //update the last battery percentage uploaded
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                } else {
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");
                                }
                            } catch (Exception e) {
                                // Parse or database failures are printed, and the last queued
                                // value stays unchanged.
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    }.execute();
                }

            } else if (messageTypeDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {


            } else if (messageTypeDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")) {


            }
        }
    };


    /**
     * Request the location updates.
     */
    private Location requestLocationUpdates() {

        // Registers this activity as LocationListener for the enabled providers and fills
        // lastLocation with an immediate fix. The network provider's last known location is tried
        // first, and GPS only if no fix is known yet. Returns null when neither provider is
        // enabled; otherwise returns the lastLocation field, which may still hold a fix from an
        // earlier call. onStart ignores the return value, since getLatitude and getLongitude read
        // the field.
        boolean isGPSEnabled = false;
        boolean isNetworkEnabled = false;

        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
                return null;
            } else {

                if (isNetworkEnabled) {

                    try {

                        // The provider sends updates at most once per 60000 ms (one minute) and
                        // only after the device moves 10 metres. onLocationChanged stores each
                        // update.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 10.0F, this);

                        if (locationManager != null) {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    } catch (SecurityException se) {
                        // Thrown when location permission is not granted. The provider is skipped
                        // and the method carries on.
                        se.printStackTrace();
                    }
                }

                if (isGPSEnabled) {

                    // GPS is registered only while lastLocation is still null, so a network fix,
                    // or one left from an earlier call, skips the GPS provider.
                    if (lastLocation == null) {

                        try {

                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 10.0F, this);

                            if (locationManager != null) {
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            }
                        } catch (SecurityException se) {
                            se.printStackTrace();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any other failure is printed, and lastLocation is returned as it stands.
            e.printStackTrace();
        }

        // Logged on every path except the early return taken when both providers are disabled.
        SmartLog.d(logTag, "Started getting location updates");

        return lastLocation;
    }

    /**
     * Stop the location updates.
     */
    private void stopLocationUpdates() {

        // removeUpdates runs only if fine or coarse location permission is granted. With neither
        // permission, the method does nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

        } else {

            try {
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            SmartLog.d(logTag, "Stopped getting location updates");

        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so layouts inflated by this activity go through
        // ViewPump's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void clearStepResults() {
        executorFragment.clearStepResults();
    }

    /**
     * Immediately stop the analysis process.
     */
    public void forceEndAnalysisWhenErrorOccurs() {
        // Runs the same shutdown as confirming Exit in the back dialog, but without asking the
        // user.
        new AsyncTaskRunner().execute();
    }

    /**
     * Get the folder path and name of the folder in which all the files of the analysis comprised the config file are stored.
     */
    public String getAnalysisFilesFolder() {
        // Forwards to the fragment, like the other accessors below; each needs executorFragment to
        // have been created in onCreate.
        return executorFragment.getAnalysisFilesFolder();
    }

    public AnalysisHistoryRecordDescriptor getAnalysisHistoryRecordDescriptor() {
        return executorFragment.getAnalysisHistoryRecordDescriptor();
    }

    /**
     * Returns the fragment's terminated flag. The same flag decides whether back finishes
     * immediately and whether the resume menu is inflated.
     */
    public boolean getAnalysisIsOver() {
        return executorFragment.getAnalysisTerminated();
    }

    public String getAnalysisName() {
        return executorFragment.getAnalysisName();
    }

    /**
     * Stored only in this activity, not in the fragment; setAnalysisNameProvidedByTheUser writes
     * it.
     */
    public String getAnalysisNameProvidedByTheUser() {
        return analysisNameProvidedByTheUser;
    }

    public JsonObject getAnalysisStepsStateForBackup() {
        return executorFragment.getAnalysisStepsStateForBackup();
    }

    public int getBlankIndex() {
        return executorFragment.getBlankIndex();
    }

    /**
     * Held by the activity and set through setExperimentResultsMetaData; null until then.
     */
    public ExperimentResultsMetaData getExperimentResultsMetaData() {
        return experimentResultsMetaData;
    }

    public String getGeneralAnalysisInitializationFragmentBlockId() {
        return executorFragment.getGeneralAnalysisInitializationFragmentBlockId();
    }

    public String getGeneralAnalysisReadSampleRootFragmentBlockId() {
        return executorFragment.getGeneralAnalysisReadSampleRootFragmentBlockId();
    }

    /**
     * Get the GPS latitude of the user's location.
     */
    public double getLatitude() {
        // Returns -1 while lastLocation is null, that is, before any fix from
        // requestLocationUpdates or onLocationChanged.
        if (lastLocation != null) {
            return lastLocation.getLatitude();
        } else {
            return -1;
        }
    }

    /**
     * Starts as an empty string until setLocationDescription is called.
     */
    public String getLocationDescription() {
        return locationDescription;
    }

    /**
     * Get the GPS longitude of the user's location.
     */
    public double getLongitude() {
        // Same -1 convention as getLatitude when no fix is known.
        if (lastLocation != null) {
            return lastLocation.getLongitude();
        } else {
            return -1;
        }
    }

    /**
     * Null until the first onCreateOptionsMenu call.
     */
    public Menu getMenu() {
        return menu;
    }

    public long getMillisUntilReagentsWarmUpFinished() {
        return executorFragment.getMillisUntilReagentsWarmUpFinished();
    }

    public ArrayList<ExperimentAnalysisData> getStepResults() {
        return executorFragment.getStepResults();
    }

    /**
     * Hide soft keyboard.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view must be attached to a window, because its window token identifies the input to
        // hide.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {

        // The hardware back key and the toolbar Up button both go through manageBackPressed.
        manageBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_executor_activity_layout);

        // Set true for as long as this screen is alive; onStop sets it back to false.
        ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND = true;

        // These preferences are read below for the color-only mode toggle.
        sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);


        // Keeps the screen on, lets the activity appear over the lock screen, dismisses the
        // keyguard and turns the screen on while the analysis runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        //pan the window when the soft keyboard is shown
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Stored for the anonymous receivers and tasks, whose own 'this' is not the activity.
        this.context = this;
        this.activity = this;
        // Used by the diagnostics tasks in messageReceiver to queue rows.
        dbDataSource = new MainDbDataSource(this);


        //setup the toolbar
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);


        // The battery icon starts from the drawable chosen by the last battery update, and the
        // charging icon from the shared charging state.
        if (toolbar != null) {

            ((ImageView) toolbar.findViewById(R.id.batteryIV)).setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);

            chargingIcon = (ImageView) toolbar.findViewById(R.id.isChargingIV);
            if (ConstantsAndUtils.isCharging) {
                chargingIcon.setVisibility(View.VISIBLE);
            } else {
                chargingIcon.setVisibility(View.GONE);
            }

        }

        //get initial temperature value
        temperatureSensor1View = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        // Shows whatever reading is stored in the shared field, which may be empty if no
        // thermo_monitor message has arrived yet.
        temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);

        // Color-only mode, which defaults to COLOR_ONLY_APP_MODE, hides the first temperature
        // reading and its icon.
        final boolean onlyColorizations = sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE);

        if (onlyColorizations) {
            //make invisible sensor 1 text view and temperature icon
            temperatureSensor1View.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            //make visible sensor 1 text view and temperature icon
            temperatureSensor1View.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        //get initial temperature value
        temperatureSensor2View = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);

        //get the battery view
        batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
        //update the battery value
        if (!"".equals(ConstantsAndUtils.currentBattery))
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");


        // The second sensor and its separator are shown only in debug mode outside demo mode;
        // otherwise they keep the visibility set in the layout.
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {

            ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }


        if (getSupportActionBar() != null) {

            // The title goes into the layout's own TextView rather than through the action bar
            // title.
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.general_experiment_running));

            // The Up arrow is handled in onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

        }

        // The fragment is created and added inside this task, so executorFragment stays null until
        // onPreExecute has run. Callers that may run earlier, such as onCreateOptionsMenu and
        // manageBackPressed, check for null first.
        new AsyncTask<Void, Void, Void>() {

            // Shown while the fragment transaction is committed. doInBackground does no work, so
            // onPostExecute dismisses the dialog right after the background step.
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {

                progressDialog = new ProgressDialog(context);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                executorFragment = new GeneralAnalysisExecutorFragment();
                // The launching Intent's extras become the fragment's arguments, so whatever
                // starts this activity configures the analysis.
                executorFragment.setArguments(getIntent().getExtras());
                // This tag must match the one AsyncTaskRunner passes to findFragmentByTag.
                getSupportFragmentManager().beginTransaction().add(R.id.container, executorFragment, "GeneralAnalysisExecutorFragment").commit();
            }

            @Override
            protected Void doInBackground(Void... params) {

                //do the execution

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Any error while dismissing the dialog is only logged.
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                }
            }

        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.menu = menu;

        // The resume menu, which holds the PDF action, is inflated only once the fragment reports
        // the analysis terminated. Before that, or while the fragment is still null, no items are
        // added.
        if (executorFragment != null) {
            if (executorFragment.getAnalysisTerminated()) {
                getMenuInflater().inflate(R.menu.resume_executor_activity_menu, menu);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each provider update replaces the fix that getLatitude and getLongitude read.
        lastLocation = location;

        SmartLog.d(logTag, "Received a location update");
    }

    /**
     * The resume fragment is fetched before the switch but is used only for action_create_pdf.
     * That item exists only in the menu inflated after the analysis terminated.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //get the resume fragment
        GeneralAnalysisResumeFragment resumeFragment = executorFragment.getResumeFragment();

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves exactly like the back key.
                manageBackPressed();
                return true;
            case R.id.action_create_pdf:
                resumeFragment.createPDF();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the labels from the shared static values, so they show the latest stored
        // readings when the activity returns to the foreground.
        super.onResume();

        //get initial temperature value
        temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);

        //get initial temperature value
        temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);

        //update the battery value
        if (!"".equals(ConstantsAndUtils.currentBattery))
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");
    }

    @Override
    public void onStart() {

        super.onStart();

        //register finish receiver
        if (!isFinishReceiverRegistered) {
            // All receivers here use LocalBroadcastManager, so they get only intents sent through
            // it within the app, never system broadcasts.
            LocalBroadcastManager.getInstance(this).registerReceiver((finishReceiver), new IntentFilter("finishActivityIntent"));

            isFinishReceiverRegistered = true;
        }

        //register message receiver
        if (!isMessageReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                    new IntentFilter("MESSAGE_DELIVERED"));

            isMessageReceiverRegistered = true;
        }

        //register restart analysis using previous dark and ref receiver
        if (!isRestartReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver((restartReceiver), new IntentFilter("restartAnalysisUsingPreviousDarkAndRef"));

            isRestartReceiverRegistered = true;
        }

        // bleReceiver and bleStartReceiver share one flag and are registered together.
        if (!isBleReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, new IntentFilter("BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(this).registerReceiver(bleStartReceiver, new IntentFilter("START_USING_BLE"));

            isBleReceiverRegistered = true;
        }

        //get location updates
        requestLocationUpdates();

        // Empty readings leave the toolbar text as onCreate set it.
        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {

            //get initial temperature value
            if (toolbar != null) {
                ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(ConstantsAndUtils.currentTemperatureSensor1);
            }
        }

        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {

            //get initial temperature value
            if (toolbar != null) {
                ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV)).setText(ConstantsAndUtils.currentTemperatureSensor2);
            }
        }

        if (toolbar != null) {
            if (chargingIcon != null) {
                if (ConstantsAndUtils.isCharging) {
                    chargingIcon.setVisibility(View.VISIBLE);
                } else {
                    chargingIcon.setVisibility(View.GONE);
                }
            }
        }

        //update the battery value
        if (!"".equals(ConstantsAndUtils.currentBattery) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {

            // Uses the same battery thresholds as messageReceiver. The condition above excludes
            // empty and 'not available' values before parseFloat.
            if (toolbar != null) {
                TextView batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
                ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);

                batteryView.setText(ConstantsAndUtils.currentBattery + "%");

                //set the battery icon to show the current battery level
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
                        // Same drop check as messageReceiver: the toast appears only if the level
                        // is below the previous one, and parse failures are only logged.
                        if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                            Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                    }
                }
            }
        }

    }


    @Override
    public void onStop() {
        // Receivers are unregistered here, so messages sent while the activity is stopped are not
        // seen; onStart registers them again.
        super.onStop();

        //unregister finish receiver
        if (isFinishReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);

            isFinishReceiverRegistered = false;
        }

        //unregister message receiver
        if (isMessageReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

            isMessageReceiverRegistered = false;
        }

        //unregister restart analysis using previous dark and ref receiver
        if (isRestartReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(restartReceiver);

            isRestartReceiverRegistered = false;
        }

        //unregister ble receiver
        if (isBleReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleStartReceiver);

            isBleReceiverRegistered = false;
        }

        // Lifts the diagnostics pause that onCreate set.
        ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND = false;

        //remove the GPS listener
        stopLocationUpdates();
    }

    public void reReadSampleUpdate(int index, ExperimentAnalysisData experimentAnalysisData) {
        // Forwards to the fragment, which holds the step results that getStepResults returns.
        executorFragment.reReadSampleUpdate(index, experimentAnalysisData);
    }

    public void removeElementFromStepResults(int index) {
        executorFragment.removeElementFromStepResults(index);
    }

    public void setAnalysisName(String analysisName) {
        executorFragment.setAnalysisName(analysisName);
    }

    public void setAnalysisNameProvidedByTheUser(String analysisNameProvidedByTheUser) {
        // Kept on the activity; getAnalysisNameProvidedByTheUser returns it.
        this.analysisNameProvidedByTheUser = analysisNameProvidedByTheUser;
    }

    public void setAnalysisStepsStateForBackup(JsonObject analysisStepsStateForBackup) {
        executorFragment.setAnalysisStepsStateForBackup(analysisStepsStateForBackup);
    }

    public void setBlankIndex(int blankIndex) {
        executorFragment.setBlankIndex(blankIndex);
    }

    public void setExperimentResultsMetaData(ExperimentResultsMetaData experimentResultsMetaData) {
        // Kept on the activity, not forwarded; getExperimentResultsMetaData returns it.
        this.experimentResultsMetaData = experimentResultsMetaData;
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public void updateTagsInStepResults(int stepNumber, ArrayList<SampleTag> sampleTags) {
        executorFragment.updateTagsInStepResults(stepNumber, sampleTags);
    }

    public boolean usePreviousDarkAndRef() {
        // Returns the fragment's flag for reusing the previous dark and ref readings, the same
        // mode restartReceiver triggers.
        return executorFragment.usePreviousDarkAndRef();
    }

    /**
     * Manage the click on the "Back" button of both the action bar and the keyboard.
     */
    private void manageBackPressed() {

        // A null fragment counts as not terminated, so pressing back before the fragment is added
        // still asks for confirmation.
        if (executorFragment != null && executorFragment.getAnalysisTerminated()) {
            this.finish();
        } else {
            //let the user choice by displaying an alert message
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.analysis_back_title))
                    .setMessage(getResources().getString(R.string.analysis_back_msg))
                    .setPositiveButton(getResources().getString(R.string.dialog_exit), new DialogInterface.OnClickListener() {
                        // Exit runs the full shutdown in AsyncTaskRunner. Cancel has no listener
                        // and just closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            new AsyncTaskRunner().execute();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.dialog_cancel), null)
                    .create().show();
        }

    }

    /**
     * These LocationListener callbacks do nothing here. Provider changes are picked up on the next
     * onStart, when requestLocationUpdates checks the providers again.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Class containing the methods to asynchronously terminate the current
     * analysis process.
     */
    private class AsyncTaskRunner extends AsyncTask<Void, Void, Void> {

        /**
         * Created and shown in onPreExecute on the main thread, and dismissed in doInBackground
         * once the receivers are unregistered.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            // Uses the custom progress dialog theme, the 'please wait' message and an
            // indeterminate spinner.
            progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            //get the fragment for unregistering all broadcast receivers
            GeneralAnalysisExecutorFragment executorFragment = (GeneralAnalysisExecutorFragment) getSupportFragmentManager().findFragmentByTag("GeneralAnalysisExecutorFragment");
            // The fragment is found by the tag used when onCreate added it; this local variable
            // shadows the field of the same name.
            ArrayList<ExperimentBlockFragment> fragments = executorFragment.getAnalysisFragmentList();

            for (int i = 0; i < fragments.size(); i++) {

                // Each block fragment is told to unregister its receivers before the LED commands
                // are sent and the activity finishes.
                fragments.get(i).unRegisterBroadcastReceiver();

                // Read-sample root fragments hold a nested analysis fragment with receivers of its
                // own. It is matched by simple class name, and a null nested fragment is skipped.
                if (fragments.get(i).getClass().getSimpleName().equals("GeneralAnalysisReadSampleRootFragment")) {

                    ExperimentBlockFragment analysisFragmentUsed = ((GeneralAnalysisReadSampleRootFragment) fragments.get(i)).getGeneralAnalysisAnalysisFragment();

                    if (analysisFragmentUsed != null) {
                        analysisFragmentUsed.unRegisterBroadcastReceiver();
                    }
                }
            }

            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
            }

            //turn leds off
            if (ConstantsAndUtils.TURN_LEDS_OFF) {

                // Sends one led_management_off command per LED index, with parameter_id as a
                // decimal string. For example, LEDS_NUMBER of 3 sends "0", "1" and "2". The null
                // argument and commandTag are passed straight to
                // NetworkCommunicationUtils.sendCommand.
                for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {

                    HashMap<String, String> commandParams = new HashMap<>();
                    commandParams.put("parameter_id", i + "");

                    NetworkCommunicationUtils.sendCommand(context, "led_management_off", commandParams, null, commandTag);

                }

                //close the activity
                finish();

            } else {

                //close the activity
                finish();
            }

            // finish has already been called on both branches when the task returns, and
            // onPostExecute does nothing.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }

}
