/*
 * Runs the start-analysis screen. The toolbar shows temperature, battery and charging values kept
 * in static ConstantsAndUtils fields, and the shared container switches between the selection
 * fragment and the QR confirmation fragment. Between onStart and onStop a local receiver listens
 * for "MESSAGE_DELIVERED" intents, writes new readings back into those static fields and refreshes
 * the toolbar. When diagnostics reporting is enabled, the receiver also queues a database report
 * on a background task once a reading has moved past a threshold since the last stored one.
 * Fragments call the public methods to swap screens, and both back and the home arrow go through
 * manageBackPressed.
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
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.ConfirmAnalysisOfReadQRCodeFragment;
import com.calrerio.smart_analysis.fragments.SelectAnalysisBetweenListOrQrFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SelectAnalysisBetweenListOrQRActivity extends AppCompatActivity {

    /**
     * Used as the tag for the SmartLog errors written when the low-battery toast cannot be
     * decided.
     */
    private String logTag = "SelectAnalysisBetweenListOrQRActivity";
    private Toolbar toolbar;
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    private ImageView chargingIcon;
    /**
     * Opened in onCreate and read only for the color-only toggle, which hides the sensor 1
     * temperature views.
     */
    private SharedPreferences preferences;
    /**
     * One instance is kept for the life of the activity. onCreate takes it from the fragment
     * manager by tag after recreation, so replace calls always reuse the attached copy rather than
     * building a second one.
     */
    private SelectAnalysisBetweenListOrQrFragment selectAnalysisFragment;
    /**
     * Created lazily on the first QR read and then reused; each read gives it a fresh arguments
     * bundle.
     */
    private ConfirmAnalysisOfReadQRCodeFragment confirmQrFragment;
    /**
     * Starts empty and is filled by setSmartRingTestQRContent. It is forwarded untouched to the
     * confirmation fragment under the key "smartRingTestQR".
     */
    private String smartRingTestQrContent = "";
    /**
     * The activity itself, kept so the background diagnostics tasks can pass it when building
     * their JSON.
     */
    private Context context;
    /**
     * Created once in onCreate and shared by the temperature and battery diagnostics tasks to
     * store reports that are waiting to be uploaded.
     */
    private MainDbDataSource dbDataSource;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes every view inflated by this activity through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Screen changes use replace without addToBackStack, so the system back stack has nothing to
     * pop. This method decides by hand whether back means returning to selection or closing the
     * activity.
     */
    public void manageBackPressed() {
        //if fragment is confirmQR Code then just replace by returning to Start Analysis fragment
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ConfirmAnalysisOfReadQRCodeFragment");
        if (fragment != null && fragment.isVisible()) {
            // The tag is reapplied so later findFragmentByTag lookups for the selection fragment
            // still match.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, selectAnalysisFragment, "SelectAnalysisBetweenListOrQrFragment").commit();

        } else {
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        manageBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the toolbar, toolbarTitle and container ids that the rest of
        // onCreate and the fragment transactions look up.
        setContentView(R.layout.general_activity_layout);

        preferences = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        context = this;
        dbDataSource = new MainDbDataSource(this);

        // These window flags let the screen show above the lock screen, turn the display on and
        // keep it awake while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
            // Restores the last battery icon chosen by onStart or the receiver. Because the field
            // is static, a new screen starts with the same icon before any fresh reading arrives.
            batteryImageView.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
            chargingIcon = toolbar.findViewById(R.id.isChargingIV);
            if (ConstantsAndUtils.isCharging)
                chargingIcon.setVisibility(View.VISIBLE);
            else
                chargingIcon.setVisibility(View.GONE);

        }

        // Shows the last sensor 1 reading held in the static field until the receiver delivers a
        // new one.
        temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);

        //Hide temperature view if "Col Only" mode active
        Boolean colorModeOnly = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE);
        // If the preference has never been saved, the COLOR_ONLY_APP_MODE constant decides, and
        // the sensor 1 text and icon are hidden together.
        if (colorModeOnly) {
            temperatureSensor1View.setVisibility(View.GONE);
            ImageView temperatureIcon = toolbar.findViewById(R.id.temperatureIV);
            temperatureIcon.setVisibility(View.GONE);
        } else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            ImageView temperatureIcon = toolbar.findViewById(R.id.temperatureIV);
            temperatureIcon.setVisibility(View.VISIBLE);

        }

        temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
        //Show temperature sensor 2 info (and separator) only if DEBUG_MODE and not DEMO_MODE
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            TextView separatorTV = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            separatorTV.setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        batteryView = toolbar.findViewById(R.id.batteryTV);
        // An empty string means no battery reading has arrived yet, so the layout's default text
        // is left in place.
        if (!"".equals(ConstantsAndUtils.currentBattery))
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");

        if (getSupportActionBar() != null) {
            TextView titleTextView = findViewById(R.id.toolbarTitle);
            titleTextView.setText(getResources().getString(R.string.start_analysis));
            //enable back arrow on title bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // After a configuration change the fragment manager has already restored the fragment
        // under this tag. Only on a first launch is a new one built.
        selectAnalysisFragment = (SelectAnalysisBetweenListOrQrFragment) getSupportFragmentManager().findFragmentByTag("SelectAnalysisBetweenListOrQrFragment");
        if (selectAnalysisFragment == null)
            selectAnalysisFragment = new SelectAnalysisBetweenListOrQrFragment();
        // The add is done only on a first launch. On recreation the restored fragment is already
        // in the container, and adding it again would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, selectAnalysisFragment, "SelectAnalysisBetweenListOrQrFragment").commit();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated. Returning true still shows an options menu, and the home arrow is
        // handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up arrow enabled in onCreate follows the same rules as the hardware back button.
            case android.R.id.home:
                manageBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the static readings in case another screen updated them while this one was
        // stopped and its receiver was unregistered.
        this.temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
        this.temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
        if (!"".equals(ConstantsAndUtils.currentBattery))
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here must stay paired with unregisterReceiver in onStop. Updates therefore
        // arrive only while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));
        // An empty static value means no reading yet, so the view keeps whatever it already shows.
        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
            if (toolbar != null) {
                TextView temperatureTextView = toolbar.findViewById(R.id.temperatureSensor1TV);
                temperatureTextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
            }
        }


        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
            if (toolbar != null) {
                TextView temperatureTextView = toolbar.findViewById(R.id.temperatureSensor2TV);
                temperatureTextView.setText(ConstantsAndUtils.currentTemperatureSensor2);
            }
        }

        if (toolbar != null && chargingIcon != null) {
            if (ConstantsAndUtils.isCharging)
                chargingIcon.setVisibility(View.VISIBLE);
            else
                chargingIcon.setVisibility(View.GONE);
        }

        // The not-available text is excluded because Float.parseFloat would throw on it. The bands
        // are 90 or more, 60, 30, 20 and below 20. For example "45" falls past the 90 and 60
        // checks and picks ic_battery_50, while "15" reaches the last branch.
        if (!"".equals(ConstantsAndUtils.currentBattery) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
            if (toolbar != null) {
                TextView batteryTextView = toolbar.findViewById(R.id.batteryTV);
                ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
                batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
                if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90) {
                    batteryImageView.setImageResource(R.drawable.ic_battery_100);
                    // Each branch also records the chosen icon statically, so the next screen's
                    // onCreate starts with it.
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
                    //send toast that battery is low (less than 20%)
                    try {
                        // The toast shows only when the level dropped, for example from previous
                        // "18" to current "15", so a repeated low reading does not toast again. If
                        // previousBattery is empty or not numeric, parseFloat throws and only the
                        // error is logged.
                        if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                            Toast.makeText(this.getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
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
        super.onStop();
        // Unregistering here stops toolbar updates from reaching a stopped activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with the action "MESSAGE_DELIVERED" is broadcast.
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Chooses a branch from the "MESSAGE_TYPE_DELIVERED" extra, compared without regard to
        // case. Each branch reads its own extras and updates the static readings before touching
        // the views.
        @Override
        public void onReceive(Context context, Intent intent) {

            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                String temperatureValue = intent.getStringExtra("content");
                String temperatureValue1 = intent.getStringExtra("temperature1");
                String temperatureValue2 = intent.getStringExtra("temperature2");
                // The readings are written to the static fields first, so onResume, onStart and
                // other screens see them even when the toolbar is missing.
                ConstantsAndUtils.currentTemperatureSensor1 = temperatureValue1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperatureValue2;
                if (toolbar != null) {
                    TextView currentTemperatureTV1 = toolbar.findViewById(R.id.temperatureSensor1TV);
                    currentTemperatureTV1.setText(temperatureValue1);
                    TextView currentTemperatureTV2 = toolbar.findViewById(R.id.temperatureSensor2TV);
                    currentTemperatureTV2.setText(temperatureValue2);

                    //Show temperature sensor 2 info (and separator) only if DEBUG_MODE and not DEMO_MODE
                    if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                        TextView separatorTV = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        separatorTV.setVisibility(View.VISIBLE);
                        currentTemperatureTV2.setVisibility(View.VISIBLE);
                    }

                }

                // Diagnostics run on an AsyncTask so parsing and the database write stay off the
                // main thread. Each background task reads the static fields when it runs, not when
                // the broadcast arrived.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {

                    /** Store a temperature diagnostic report only when the change is greater than minTemperatureDifferenceToUploadToDiagnosticsServer */
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {
                                // Empty or not-available readings are skipped. Otherwise the
                                // change is the absolute gap from the last stored value. For
                                // example, last stored "36.5" and current "37.2" give 0.7, and a
                                // report is stored only if 0.7 is strictly greater than the
                                // minimum difference.
                                if(!"".equals(ConstantsAndUtils.currentTemperatureSensor1) &&
                                        !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1)
                                ) {
                                    float tempDiff = Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer));
                                    if (Float.compare(tempDiff, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        String jsonToSendToBackend = ConstantsAndUtils.createDiagnosticsTemperature1Json(SelectAnalysisBetweenListOrQRActivity.this.context);
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(jsonToSendToBackend, ConstantsAndUtils.TEMPERATURE1);
                                        // Moving the baseline to the stored reading means the next
                                        // report needs another full threshold of change from here,
                                        // not from an older value.
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                                    }
                                }

                                if(!"".equals(ConstantsAndUtils.currentTemperatureSensor2) &&
                                        !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2)
                                ) {
                                    // Sensor 2 uses the same rule with its own baseline. If a
                                    // baseline string cannot be parsed, the catch below prints the
                                    // error and nothing more is stored in that run.
                                    float tempDiff = Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer));
                                    if (Float.compare(tempDiff, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        String jsonToSendToBackend = ConstantsAndUtils.createDiagnosticsTemperature2Json(SelectAnalysisBetweenListOrQRActivity.this.context);
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(jsonToSendToBackend, ConstantsAndUtils.TEMPERATURE2);

                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;

                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }
                    }.execute();

                }


            } else if (messageType.equalsIgnoreCase("BATTERY_CHARGE")) {
                // The charging state comes from ConstantsAndUtils.isCharging, not from the intent.
                // This branch only syncs the icon to that static flag.
                if (toolbar != null) {
                    if (ConstantsAndUtils.isCharging)
                        chargingIcon.setVisibility(View.VISIBLE);
                    else
                        chargingIcon.setVisibility(View.GONE);
                }


            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                String jsonMessage = intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");

                //get previous battery value and store the new value received
                if (battery != null) {
                    // The old value is shifted into previousBattery before the new one is stored,
                    // because the low-battery toast compares the two. A missing extra becomes the
                    // not-available text, which later parses fail on and skip.
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = battery;
                } else {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }

                //if battery received then show battery value and show battery icon accordingly based on the value
                if (toolbar != null) {
                    // With a reading, the text shows it followed by a percent sign. Without one,
                    // the not-available text is shown. An empty reading leaves the text as it was.
                    TextView batteryTV = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
                    if (battery != null) {
                        if (!"".equals(battery))
                            batteryTV.setText(battery + "%");
                    } else {
                        batteryTV.setText(getString(R.string.temperature_not_available));
                    }

                    if (battery == null || "".equals(battery)) {
                        // No reading to place in a band, so the icon is left as it is.
                    } else if (Float.parseFloat(battery) >= 90) {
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
                        //send toast that battery is low (less than 20%)
                        try {
                            // Here currentBattery already equals battery, so this checks the new
                            // reading against the one it replaced. For example, "12" after "19"
                            // toasts, while a first reading after an empty value throws and is
                            // only logged.
                            if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                        }

                    }
                }

                //store battery diagnostics report for upload to backend
                 /** Store a battery diagnostic report only when the change is greater than minBatteryPercentageToUploadToDiagnosticsServer */
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    // The task reads currentBattery when it runs. A not-available value fails in
                    // parseFloat, so the catch prints the error and no report is stored.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {
                                String batteryReading = ConstantsAndUtils.currentBattery;
                                // The JSON is built before the comparison, but it is stored only
                                // when the change clears the threshold. For example, last stored
                                // "80" and current "74" give 6, and a report is stored only if 6
                                // is greater than the minimum.
                                String jsonToSendToBackend = ConstantsAndUtils.createDiagnosticsBatteryJson(SelectAnalysisBetweenListOrQRActivity.this.context, batteryReading);
                                float batt = Float.parseFloat(batteryReading);
                                float battDiff = Math.abs(Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer) - batt);
                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + batt + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                if (Float.compare(battDiff, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
                                    ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + jsonToSendToBackend);
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(jsonToSendToBackend, ConstantsAndUtils.BATTERY);
                                    //update lastBatteryValueUploadedToDiagnosticsServer with current battery value
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = batteryReading;
                                } else {
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }
                    }.execute();
                }

            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                //not used for the moment
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                //not used for the moment
            }
        }
    };

    /**
     * Each scan builds a new bundle so the confirmation fragment gets this QR content along with
     * the current smart ring value, which may still be empty.
     */
    public void qrReadContent(String qrContent) {

        if (confirmQrFragment == null) {
            confirmQrFragment = new ConfirmAnalysisOfReadQRCodeFragment();
        }

        //pass qr content to the confirmation fragment
        Bundle arguments = new Bundle();
        arguments.putString("qrContent", qrContent);
        arguments.putString("smartRingTestQR", smartRingTestQrContent);

        confirmQrFragment.setArguments(arguments);

        // The tag must match the one manageBackPressed looks up, or back would close the activity
        // instead of returning to selection.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, confirmQrFragment, "ConfirmAnalysisOfReadQRCodeFragment").commit();

    }

    /**
     * Passes the scanned value to the selection fragment, which owns the reading flow.
     */
    public void readQRCode(String qrValue) {
        selectAnalysisFragment.readQRCode(qrValue);
    }

    /**
     * Delegates to the selection fragment, which manages its own reader fragment.
     */
    public void removeQRReaderFragment() {
        selectAnalysisFragment.removeQRReaderFragment();
    }

    public void rescanQR() {
        //set back Start Analysis fragment and start scanning from there
        getSupportFragmentManager().beginTransaction().replace(R.id.container, selectAnalysisFragment, "SelectAnalysisBetweenListOrQrFragment").commit();
        // Forcing the pending replace to finish first makes sure the selection fragment is
        // attached before startScanning runs on it.
        getSupportFragmentManager().executePendingTransactions();
        selectAnalysisFragment.startScanning();
    }

    /**
     * Stores the value that the next qrReadContent call passes to the confirmation fragment. It is
     * not forwarded to a confirmation screen that is already showing.
     */
    public void setSmartRingTestQRContent(String smartRingQRContent) {
        smartRingTestQrContent = smartRingQRContent;
    }

}
