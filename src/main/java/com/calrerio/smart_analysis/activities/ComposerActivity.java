/*
 * Hosts the block-based experiment editor in a web view fragment, saves what the fragment sends
 * back to the local database and the shared experiments list, and hands runnable experiments to
 * ExecutorActivity. The fragment reports Save and Close presses through the listener interface,
 * and the experiments adapter reports Execute presses. Both routes end in executeExperiment, which
 * checks the block graph and then starts the executor from an AsyncTask. Alongside this, a local
 * broadcast receiver registered between onStart and onStop keeps the toolbar's battery, charging
 * and temperature readings current. It writes them into static fields of ConstantsAndUtils, which
 * onCreate, onStart and onResume read back, and it stores diagnostics rows when readings move far
 * enough.
 */
package com.calrerio.smart_analysis.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.ComposerWebViewFragment;
import com.calrerio.smart_analysis.model.ComposerExperiment;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ComposerExperimentsAdapter;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Activity where Composer (= Blockly) runs.
 */
public class ComposerActivity extends AppCompatActivity implements ComposerWebViewFragment.IOnWebViewButtonsPressed, ComposerExperimentsAdapter.IOnExecuteButtonClickedListener {
    /**
     * Used for logging purposes.
     **/
    private final String logTag = "ComposerActivity";
    /**
     * Activity's context.
     **/
    private Context context;
    /**
     * Composer ("Blockly") WebView fragment instance.
     **/
    ComposerWebViewFragment composerWebViewFragment = null;
    /**
     * Main data source instance.
     **/
    private MainDbDataSource dataSource;
    /**
     * Selected experiment category id.
     **/
    private int categoryId = -1;
    /**
     * Currently edited experiment's id.
     **/
    private long experimentId = -1;
    /**
     * Name of the experiment.
     **/
    String experimentName = "";
    /**
     * Currently edited experiment's JSON structure.
     **/
    String jsonStructure = "";
    /**
     * Currently edited experiment's available analysis types.
     **/
    String analysisTypes = "";
    /**
     * Currently edited experiment's method id.
     **/
    String methodId = "";
    /**
     * Opened in onCreate from the app's preference file; only used there to read the color-only
     * toggle, which decides whether the first temperature reading and its icon are shown.
     */
    private SharedPreferences preferences;
    /**
     * Activity's toolbar.
     **/
    private Toolbar toolbar;
    /**
     * Battery status text view.
     **/
    private TextView batteryTextView;
    /**
     * Battery charging icon.
     **/
    private ImageView chargingIcon;
    /**
     * Sensor 1 temperature text view.
     **/
    private TextView temperatureSensor1TextView;
    /**
     * Sensor 2 temperature text view.
     **/
    private TextView temperatureSensor2TextView;
    /**
     * Broadcast messages receiver useful to receive updates on the device status: battery charge level, temperature values etc.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Dispatches on the MESSAGE_TYPE_DELIVERED extra. Thermo and device monitor messages
        // update static state, toolbar views and possibly diagnostics. BATTERY_CHARGE only
        // repaints the charging icon, and the error types are ignored. The receiver is only
        // registered between onStart and onStop, so updates arrive only while the activity is
        // started.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The type is compared with equalsIgnoreCase, so senders may use any letter case for
            // the type names.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            // Temperatures arrive as strings and are stored and displayed unparsed; parsing only
            // happens in the diagnostics task below.
            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                String messageContent = intent.getStringExtra("content");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");

                //Update static global variables
                ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
                // These statics outlive this activity: onCreate, onStart and onResume read them to
                // paint the toolbar before the next broadcast arrives, and the diagnostics task
                // below reads them again when it runs.
                ConstantsAndUtils.currentTemperatureSensor2 = temperature2;

                //Update UI
                if (toolbar != null) {
                    // Views are looked up on the toolbar on every message rather than through the
                    // fields set in onCreate; the ids must exist in the toolbar layout.
                    TextView temperature1TV = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperature1TV.setText(temperature1);

                    TextView temperature2TV = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperature2TV.setText(temperature2);

                    // The second sensor and its separator are only made visible in debug builds
                    // that are not in demo mode; this branch never hides them again.
                    if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                        TextView temperatureSeparatorTV = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        temperatureSeparatorTV.setVisibility(View.VISIBLE);

                        temperature2TV.setVisibility(View.VISIBLE);
                    }
                }

                // Diagnostics are stored only when this global flag is on; the UI update above
                // happens either way.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    //Store diagnostics in another thread
                    @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> insertDataTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // The task reads the static current values at the moment it runs, not
                            // the extras of this particular intent, so a later broadcast may
                            // already have replaced them.
                            try {

                                //Send temperature sensor 1 value
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1)) {
                                    // A report is stored only when the absolute change since the
                                    // last stored value is strictly greater than the threshold,
                                    // because Float.compare must be positive. For example, current
                                    // 37.5 and last stored 36.0 give 1.5, which is stored only if
                                    // the threshold is below 1.5. A non-numeric current or last
                                    // value makes parseFloat throw, the catch below swallows it,
                                    // and nothing is stored.
                                    if (Float.compare(Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        String diagnosticsReportJson = ConstantsAndUtils.createDiagnosticsTemperature1Json(ComposerActivity.this.context);

                                        //Save diagnostic report in database
                                        dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsReportJson, ConstantsAndUtils.TEMPERATURE1);

                                        // The baseline moves only after the row is written, so
                                        // small drifts accumulate until they exceed the threshold
                                        // against the last stored value.
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                                    }
                                }

                                //Send temperature sensor 2 value
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2)) {
                                    // Same strict-threshold rule as sensor 1, with its own
                                    // baseline, so each sensor is reported independently.
                                    if (Float.compare(Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        String diagnosticsReportJson = ConstantsAndUtils.createDiagnosticsTemperature2Json(ComposerActivity.this.context);

                                        //Save diagnostic report in database
                                        dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsReportJson, ConstantsAndUtils.TEMPERATURE2);

                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure, parsing or database, only prints a stack trace; the
                                // baselines stay unchanged, so the next message retries against
                                // the old values.
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    };

                    // execute runs on AsyncTask's serial executor, so these inserts run one after
                    // another in submission order.
                    insertDataTask.execute();
                }
            } else if (messageType.equalsIgnoreCase("BATTERY_CHARGE")) {
                //Update UI
                if (toolbar != null) {
                    // This branch reads the shared isCharging flag instead of intent extras, so
                    // the flag must already be set before this broadcast is sent.
                    if (ConstantsAndUtils.isCharging) {
                        chargingIcon.setVisibility(View.VISIBLE);
                    } else {
                        chargingIcon.setVisibility(View.GONE);
                    }
                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                // previousBattery always takes the old current value before current is replaced.
                // That pair is what the low-battery warning compares.
                String messageContent = intent.getStringExtra("content");
                // The battery extra may be absent; in that case it is recorded as the
                // not-available string.
                String battery = intent.getStringExtra("battery");

                // A missing reading stores the not-available string as currentBattery. onStart
                // later recognises that string and skips the icon, and the diagnostics task fails
                // to parse it and stores no report.
                if (battery != null) {
                    //Update static global variables
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = battery;
                } else {
                    //Update static global variables
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }

                //Update UI
                if (toolbar != null) {
                    TextView batteryTV = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIV = (ImageView) toolbar.findViewById(R.id.batteryIV);

                    if (battery != null) {
                        if (!"".equals(battery)) {
                            // An empty string leaves the previous text in place, while a missing
                            // value shows the not-available text.
                            batteryTV.setText(battery + "%");
                        }
                    } else {
                        batteryTV.setText(getString(R.string.temperature_not_available));
                    }


                    // Thresholds are checked from high to low, so each reading lands in exactly
                    // one band. For example, 45 fails 90 and 60 and meets 30, giving
                    // ic_battery_50. The chosen drawable is also saved statically so the next
                    // onCreate starts from it. A non-numeric, non-empty string would make
                    // parseFloat throw here, outside any catch.
                    if (battery == null || "".equals(battery)) {
                        // No numeric reading: the current icon is kept.
                    } else if (Float.parseFloat(battery) >= 90) {
                        batteryIV.setImageResource(R.drawable.ic_battery_100);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                    } else if (Float.parseFloat(battery) >= 60) {
                        batteryIV.setImageResource(R.drawable.ic_battery_80);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                    } else if (Float.parseFloat(battery) >= 30) {
                        batteryIV.setImageResource(R.drawable.ic_battery_50);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                    } else if (Float.parseFloat(battery) >= 20) {
                        batteryIV.setImageResource(R.drawable.ic_battery_20);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                    } else {
                        // Below 20 the empty icon is shown, and the user is warned only if this
                        // reading is lower than the one before. For example, previous 16 and
                        // current 15 warns, while 15 after 14 (charging) does not.
                        batteryIV.setImageResource(R.drawable.ic_battery_0);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;

                        //Warn about low battery only while it is decreasing, to avoid annoying the user
                        try {
                            // If either stored value is not numeric, such as the not-available
                            // string, parseFloat throws and only an error is logged.
                            if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) { //<-- only check if the battery is decreasing, i.e. device is not charging
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                        }
                    }
                }

                // Battery diagnostics follow the same rule as temperatures: a row is stored only
                // when the change since the last stored value exceeds the configured percentage.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    //Store diagnostics in another thread
                    @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> insertDataTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // The report JSON is built from the static currentBattery before the
                            // comparison, so it is created even when nothing is stored.
                            String diagnosticsReportJson = "";
                            try {
                                diagnosticsReportJson = ConstantsAndUtils.createDiagnosticsBatteryJson(ComposerActivity.this.context, ConstantsAndUtils.currentBattery);
                                float currentBatteryF = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                // The absolute difference is taken against the last stored value,
                                // not the previous reading. With last stored 80 and current 74 the
                                // difference is 6, which is stored only if the threshold is below
                                // 6.
                                float diff = Math.abs(Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer) - currentBatteryF);

                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + currentBatteryF + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);

                                // Strictly greater: a difference equal to the threshold does not
                                // produce a report.
                                if (Float.compare(diff, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {

                                    ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + diagnosticsReportJson);

                                    //Save diagnostic report in database
                                    dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsReportJson, ConstantsAndUtils.BATTERY);

                                    // Only a stored report moves the baseline, as with the
                                    // temperatures.
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                } else {
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");
                                }
                            } catch (Exception e) {
                                // Parse errors, for example when currentBattery holds the
                                // not-available string, end here without storing anything.
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    };

                    insertDataTask.execute();
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                //Error messages are not handled here
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                //Communication errors are not handled here
            }
        }
    };

    /**
     * Executes the last selected experiment.
     **/
    private void startExecution() {
        // A fresh data source reads the experiment JSON back by experimentId. experimentId must
        // already be valid: it is set in onCreate from the intent, or by the insert in
        // onSaveButtonPressed.
        MainDbDataSource dataSource = new MainDbDataSource(getApplicationContext());

        // Because onSaveButtonPressed calls this right after writing, the JSON read here is the
        // version just saved, not the fragment's raw argument.
        String experimentJson = dataSource.getExperimentJsonById(experimentId);

        if (experimentJson != null) {
            // The name, method id and analysis types come from the fields, which
            // onSaveButtonPressed has just refreshed.
            executeExperiment(experimentJson, experimentId, analysisTypes, experimentName, methodId);
        } else {
            // A null JSON means no row exists for this id, so only a toast is shown and nothing is
            // started.
            Toast.makeText(this, R.string.experiments_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Executes an experiment from an experiment JSON String, ID, list of analysis types, name and method id.
     *
     * @param experimentJson String executed experiment's JSON structure.
     * @param experimentId   long executed experiment's ID.
     * @param analysisTypes  String analysis types available for the experiment.
     * @param experimentName String experiment's name.
     * @param methodId       String experiment's method id.
     **/
    private void executeExperiment(final String experimentJson, final long experimentId, final String analysisTypes, final String experimentName, final String methodId) {
        //Checks that there are no isolated blocks among all experiment's selected ones
        String experimentBlocksCheckResult = ConstantsAndUtils.parseJsonExperimentBlocksListToCheckIfThereAreUnconnectedBlocks(experimentJson);

        //The experiment can be executed
        if (experimentBlocksCheckResult.equals(ConstantsAndUtils.FLOW_IS_FINE)) {
            // The graph check passed, so the blocks are parsed into an insertion-ordered map. Gson
            // serialises it below in that same order for the executor.
            final LinkedHashMap fixedOrderAndBlocks = ConstantsAndUtils.parseJsonExperimentBlocksList(experimentJson);

            // Null signals a JSON parse problem and an empty map means a graph without blocks.
            // Both only show a toast, and the activity then finishes below.
            if (fixedOrderAndBlocks == null) {
                Toast.makeText(context, getString(R.string.experiment_json_error), Toast.LENGTH_SHORT).show();
            } else if (fixedOrderAndBlocks.size() > 0) {
                //Start the executor activity from another thread
                @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> startAnalysisActivity = new AsyncTask<Void, Void, Void>() {
                    // Held as a field of the task so onPostExecute can dismiss the dialog created
                    // in onPreExecute.
                    private ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        // onPreExecute runs on the UI thread before doInBackground. The dialog is
                        // indeterminate and not cancelable, so the user cannot interact while the
                        // executor is being prepared.
                        progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
                        progressDialog.setMessage(getString(R.string.please_wait));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        String currentTimeStamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(new Date());

                        MainDbDataSource dataSource = new MainDbDataSource(context);
                        dataSource.getSignedInUser().getmUsername();

                        // The ordered blocks map becomes a JSON string so it fits into a Bundle
                        // extra.
                        String jsonBlocksToSharedPref = new Gson().toJson(fixedOrderAndBlocks);

                        // This bundle is the whole input contract for ExecutorActivity. The
                        // composer-specific values are the ordered blocks, the original JSON,
                        // category, name, composer id, analysis types and method id. The QR, batch
                        // and recovery fields are passed as empty or false.
                        Bundle bundle = new Bundle();
                        bundle.putLong("userId", new MainDbDataSource(getApplicationContext()).getCurrentSessionFromDb().getmUserId());
                        bundle.putDouble("lat", 44.21212);
                        bundle.putDouble("lgt", 10.321321);
                        bundle.putString("subCategoryName", "TEST");
                        bundle.putString("orderedBlocksAndParams", jsonBlocksToSharedPref);
                        bundle.putString("experimentJson", experimentJson);
                        bundle.putInt("categoryId", categoryId);
                        bundle.putString("experimentName", experimentName);
                        bundle.putLong("composerExperimentId", experimentId);
                        bundle.putString("currentAnalysisTypes", analysisTypes);
                        bundle.putString("experimentMethodId", methodId);
                        bundle.putString("qrCodeContent", "");
                        bundle.putString("bestBefore", "");
                        bundle.putString("batch", "");
                        bundle.putString("ref", "");
                        bundle.putString("box", "");
                        bundle.putString("numericalAnalysisJson", "{}");
                        bundle.putString("analysisTitle", experimentName);
                        bundle.putBoolean("isRecovering", false);
                        bundle.putString("smartRingTestQR", "");

                        SmartLog.d(logTag, "experimentName = " + experimentName);
                        SmartLog.d(logTag, "experimentMethodId = " + methodId);

                        // The executor is started from the background thread. The dialog stays up
                        // until onPostExecute.
                        Intent intent = new Intent(context, ExecutorActivity.class);

                        intent.putExtras(bundle);

                        startActivity(intent);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // onPostExecute runs on the UI thread after startActivity has been called.
                        // Finishing here removes the composer from the back stack, so leaving the
                        // executor does not return to this editor.
                        progressDialog.dismiss();
                        finish();
                    }
                };

                startAnalysisActivity.execute();
            } else {
                // The map exists but has no entries, so the graph is reported as empty.
                Toast.makeText(context, getResources().getString(R.string.empty_graph), Toast.LENGTH_SHORT).show();
            }

            // finish() runs here for null and empty graphs. For a valid graph it runs in the
            // task's onPostExecute, after the dialog is dismissed.
            if (fixedOrderAndBlocks == null || fixedOrderAndBlocks.size() == 0) {
                // For both failure cases the activity closes right after the toast, so the user
                // drops back to whatever screen started the composer.
                finish();
            }
        }
        //The experiment cannot be executed
        else {
            // If the check returns a value other than the two known errors, errorMsg stays empty
            // and the dialog shows only its title.
            String errorMsg = "";
            if (experimentBlocksCheckResult.equals(ConstantsAndUtils.ERROR_SOME_BLOCKS_ARE_NOT_CONNECTED)) {
                errorMsg = getResources().getString(R.string.some_experiment_method_blocks_are_not_connected);
            } else if (experimentBlocksCheckResult.equals(ConstantsAndUtils.ERROR_MINIMUM_FLOW_NOT_RESPECTED)) {
                errorMsg = getResources().getString(R.string.experiment_method_minimum_flow_error);
            }

            // The dialog only informs: its single button has no listener and the activity stays
            // open so the graph can be fixed.
            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.analysis_back_title))
                    .setMessage(errorMsg)
                    .setNegativeButton(context.getResources().getString(R.string.dialog_ok),
                            null)
                    .create()
                    .show();
        }
    }

    /**
     * Executes an experiment provided as a parameter.
     *
     * @param experimentJson String experiment's JSON structure.
     * @param experimentId   long experiment's id.
     * @param analysisTypes  String analysis types available for the experiment.
     * @param experimentName String experiment's name.
     * @param methodId       String experiment's method id.
     **/
    @Override
    public void OnExecuteButtonClicked(String experimentJson, long experimentId, String analysisTypes, String experimentName, String methodId) {
        // Called from the experiments list adapter. The JSON comes straight from the caller, and
        // unlike startExecution no database read happens first.
        executeExperiment(experimentJson, experimentId, analysisTypes, experimentName, methodId);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its inflation interceptors apply to every
        // view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Forwards the Back button to the visible web view fragment.
     **/
    @Override
    public void onBackPressed() {
        // super is not called, so Back by itself never finishes the activity. The press goes to
        // the fragment only while it is visible, and is ignored otherwise.
        if (composerWebViewFragment != null && composerWebViewFragment.isVisible()) {
            composerWebViewFragment.manageOnKeyDown();
        }
    }

    /**
     * Closes the Composer activity and sets the edited experiment's id to -1.
     **/
    @Override
    public void onCloseButtonPressed() {
        //Back to composer experiments
        experimentId = -1;

        // Resetting the id first means any later code in this instance treats the next save as an
        // insert.
        finish();
    }

    /**
     * Creates the activity: adds the Composer web view fragment to it.
     * It also initializes the global instance of @dataSource object to interact with SQLite local database.
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must provide the toolbar, its status views, the title view and the container
        // used for the fragment.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.general_activity_layout);

        // Private preference file whose name comes from a string resource; read below for the
        // color-only toggle.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        //Keep the screen on and show the activity over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Kept so the anonymous receiver and AsyncTasks can reach the activity for dialogs, data
        // sources and starting the executor.
        context = this;

        // This field is used by the receiver's diagnostics tasks; other methods open their own
        // instances.
        dataSource = new MainDbDataSource(this);

        //Get toolbar and set it
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        // Installing the toolbar as the action bar is what makes getSupportActionBar non-null
        // below and routes the home button to onOptionsItemSelected.
        setSupportActionBar(toolbar);


        if (toolbar != null) {
            //Base battery icon image on last saved value
            ImageView batteryIV = (ImageView) toolbar.findViewById(R.id.batteryIV);
            // Starts from the drawable last chosen by a battery update, so the icon is right
            // before any new broadcast arrives.
            batteryIV.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);


            //Base battery charging image on last saved value
            chargingIcon = (ImageView) toolbar.findViewById(R.id.isChargingIV);
            if (ConstantsAndUtils.isCharging) {
                chargingIcon.setVisibility(View.VISIBLE);
            } else {
                chargingIcon.setVisibility(View.GONE);
            }
        }


        //Temperatures
        temperatureSensor1TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        // Shows the last known reading from the shared static until the receiver delivers a new
        // one.
        temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);

        // Defaults to COLOR_ONLY_APP_MODE when the toggle was never saved. In color-only mode the
        // first temperature and its icon are hidden.
        boolean colorModeOnly = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE);
        if (colorModeOnly) {
            temperatureSensor1TextView.setVisibility(TextView.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1TextView.setVisibility(TextView.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }


        temperatureSensor2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        // The second sensor's text is always set, but it only becomes visible in the debug,
        // non-demo branch.
        temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);

        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            TextView temperatureSeparatorTV = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            temperatureSeparatorTV.setVisibility(View.VISIBLE);

            temperatureSensor2TextView.setVisibility(View.VISIBLE);
        }


        //Battery
        batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
        // An empty battery string leaves the layout's default text rather than showing a lone
        // percent sign.
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
        }


        // The title comes from a TextView inside the layout; the action bar flags enable the Up
        // arrow that onOptionsItemSelected handles.
        if (getSupportActionBar() != null) {
            TextView toolbarTitleTV = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitleTV.setText(getResources().getString(R.string.experiment_running));

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        //Read new experiment's category id from incoming Intent
        categoryId = getIntent().getExtras().getInt("categoryInternalId");
        //Read edit experiment's data from incoming Intent
        experimentId = getIntent().getExtras().getLong("experimentToBeEditId");
        // The launching Intent must carry extras, because getExtras is used unchecked. If
        // experimentToBeEditId is missing, getLong returns 0, which onSaveButtonPressed treats as
        // an existing id rather than -1 for a new experiment.
        jsonStructure = getIntent().getExtras().getString("jsonStructure");
        experimentName = getIntent().getExtras().getString("experimentName");
        analysisTypes = getIntent().getExtras().getString("currentAnalysisTypes");
        methodId = getIntent().getExtras().getString("experimentMethodId");

        //'Add' Blockly fragment to the view
        composerWebViewFragment = new ComposerWebViewFragment();

        //Listen for buttons pressed inside the fragment
        composerWebViewFragment.addListener(this);

        // The fragment reads these keys. The stored experiment JSON is passed as jsonGraph so the
        // editor can rebuild the existing blocks.
        Bundle args = new Bundle();
        args.putInt("selectedExperimentCategoryId", categoryId);
        args.putString("experimentName", experimentName);
        args.putString("jsonGraph", jsonStructure);
        args.putString("currentAnalysisTypes", analysisTypes);
        args.putString("experimentMethodId", methodId);
        composerWebViewFragment.setArguments(args);

        //Embed Blockly fragment into the view
        getSupportFragmentManager().beginTransaction().add(R.id.container, composerWebViewFragment).commit();

        // Running the pending transaction now attaches the fragment before onCreate returns, so
        // onBackPressed and the listener see it already in place.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty options menu, so the Up button
        // is the only action bar control.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up simply closes the editor without saving; the fragment's Save path is the only
                // way changes reach the database.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Executed when the activity resumes its execution: simply updates the UI with the current values of all tracked data (batteries and temperatures for example).
     **/
    @Override
    protected void onResume() {
        super.onResume();

        // Repaints from the static values, which may have changed while another screen was in
        // front and this receiver was unregistered.
        temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
        temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2);

        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
        }
    }

    /**
     * Saves an experiment updating the experiment on the local database using the experiment's ID or by creating a new experiment.
     *
     * @param experimentJson String experiment's JSON structure.
     * @param experimentName String experiment's name.
     * @param executeAfterSave boolean if true the experiment will be also executed after being saved.
     * @param analysisTypes String available analysis types for the experiment.
     * @param methodId String experiment's method id.
     **/
    @Override
    public void onSaveButtonPressed(final String experimentJson, final String experimentName, final boolean executeAfterSave, final String analysisTypes, final String methodId) {

        // An empty list of analysis types is replaced by the predefined set. Only the field
        // changes, and the field is what gets saved and later executed.
        if ("".equals(analysisTypes)) {
            this.analysisTypes = ConstantsAndUtils.PREDEFINED_ANALYSIS_TYPES;
        } else {
            this.analysisTypes = analysisTypes;
        }
        // The saved name and method id are also the ones startExecution runs with.
        this.experimentName = experimentName;
        // The saved name and method id also become the ones startExecution and the executor bundle
        // use.
        this.methodId = methodId;

        //Get current database sessions, important to get the current user id
        MainDbDataSource dataSource = new MainDbDataSource(getApplicationContext());
        // The session supplies the owner user id for a newly inserted experiment.
        Session currentSession = dataSource.getCurrentSessionFromDb();

        String methodIcon = "";

        // Maps category ids 0 to 5 to drawable names stored with the experiment. Ids 1 and 5 share
        // the cuvette icon, and any other id stores an empty icon name.
        if (categoryId == 0) {
            methodIcon = "pipetta_calrerio"; //<-- Pipette icon
        } else if (categoryId == 1) {
            methodIcon = "ic_cuvetta_store"; //"Cuvette" icon
        } else if (categoryId == 2) {
            methodIcon = "vino_list"; //"Wine" icon
        } else if (categoryId == 3) {
            methodIcon = "olio_list"; //"Oil" icon
        } else if (categoryId == 4) {
            methodIcon = "birra_list"; //"Beer" icon
        } else if (categoryId == 5) {
            methodIcon = "ic_cuvetta_store"; //"Cuvette" icon
        }

        //Update experiment in db
        if (experimentId != -1) {
            //Perform update
            ComposerExperiment experiment = null;

            // The update edits the matching object inside the adapter's shared list, so the list
            // and the database stay in step. If no entry has this id, experiment stays null when
            // passed to the update call.
            List<ComposerExperiment> composerExperiments = ComposerExperimentsAdapter.getInstance().getComposerExperiments();
            int size = composerExperiments.size();
            for (int i = 0; i < size; i++) {
                if (composerExperiments.get(i).getmId() == experimentId) {
                    ComposerExperiment cmpExp = composerExperiments.get(i);
                    cmpExp.setExperimentName(experimentName);
                    cmpExp.setmLastModified(ConstantsAndUtils.getDateTime());
                    cmpExp.setmComposerExperiment(experimentJson);
                    cmpExp.setMethodIcon(methodIcon);
                    cmpExp.setMethodDescription("");
                    cmpExp.setMethodDuration("");
                    cmpExp.setmExperimentTypeId(categoryId);
                    cmpExp.setCurrentAnalysisTypes(this.analysisTypes);
                    cmpExp.setExperimentMethodId(methodId);

                    experiment = cmpExp;

                    // Ids are unique in the list, so the search stops at the first match.
                    break;
                }
            }

            //Save changes in local database
            dataSource.updateComposedExperimentInDb(experiment, experimentId);

            // Adapter change notifications must run on the UI thread, hence the posting even
            // though the save itself has finished.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ComposerExperimentsAdapter.getInstance().notifyDataSetChanged();
                }
            });

            SmartLog.d(logTag, "Edited experiment having id = " + experimentId + " ; methodName = " + experimentName + " ; methodDescription =  ; methodDuration = ");
        } else {
            // Created with id -1 until the database assigns one; the created and last-modified
            // times are both set to the current date-time string.
            final ComposerExperiment experiment = new ComposerExperiment(experimentName, -1, currentSession.getmUserId(), ConstantsAndUtils.getDateTime(), ConstantsAndUtils.getDateTime(), experimentJson, methodIcon, "", "", categoryId, this.analysisTypes, 0, methodId);

            //Save experiment in local database
            long insertedId = dataSource.insertComposedExperimentInDb(experiment);
            // Storing the new id means a second save in the same session updates this row instead
            // of inserting a duplicate, and startExecution can find it.
            this.experimentId = insertedId;
            experiment.setmId(insertedId);

            SmartLog.d(logTag, "Inserted a new experiment having id = " + insertedId);

            //Add the new experiment on top of the experiments list
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The newest experiment is placed at index 0, matching the list's newest-first
                    // order.
                    ComposerExperimentsAdapter.getInstance().getComposerExperiments().add(0, experiment);
                    ComposerExperimentsAdapter.getInstance().notifyDataSetChanged();

                    //Notify that an experiment was added
                    Intent intent = new Intent("INCREMENT_OFFSET");
                    // The list screen is told one more row exists, which presumably shifts its
                    // paging offset, and is then asked to scroll to index 0 so the new entry is
                    // shown.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    //Scroll to the new experiment
                    Intent intent2 = new Intent("SMOOTH_SCROLL_TO_POSITION");
                    intent2.putExtra("SMOOTH_SCROLL_TO_POSITION_INDEX", 0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
                }
            });
        }

        // Shown for both update and insert, before any execution starts.
        Toast.makeText(this, R.string.experiment_saved, Toast.LENGTH_SHORT).show();

        //Eventually start execution
        if (executeAfterSave) {
            SmartLog.d(logTag, "Starting execution");

            // Execution goes through the database rather than the parameters, so it runs exactly
            // what was just stored under experimentId.
            startExecution();
        }
    }

    /**
     * Registers the broadcast receiver to receive device status updates.
     **/
    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so status updates are handled only while the
        // activity is started and the receiver is never registered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));

        // Readings that arrived while the receiver was unregistered are only in the statics, so
        // they are repainted here.
        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
            if (toolbar != null) {
                TextView temperature1TV = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                temperature1TV.setText(ConstantsAndUtils.currentTemperatureSensor1);
            }
        }

        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
            if (toolbar != null) {
                TextView temperature2TV = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                temperature2TV.setText(ConstantsAndUtils.currentTemperatureSensor2);
            }
        }

        //Base battery charging image on last saved value
        if (toolbar != null && chargingIcon != null) {
            if (ConstantsAndUtils.isCharging) {
                chargingIcon.setVisibility(View.VISIBLE);
            } else {
                chargingIcon.setVisibility(View.GONE);
            }
        }

        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            if (toolbar != null) {
                TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
                ImageView batteryIV = (ImageView) toolbar.findViewById(R.id.batteryIV);

                batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");

                // Matches the placeholder the receiver stores when no battery value arrives. Such
                // a value is shown as text and leaves the icon unchanged, because it cannot be
                // parsed as a number.
                if (getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
                    // No numeric reading: the current icon is kept.
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90) {
                    batteryIV.setImageResource(R.drawable.ic_battery_100);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60) {
                    batteryIV.setImageResource(R.drawable.ic_battery_80);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30) {
                    batteryIV.setImageResource(R.drawable.ic_battery_50);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20) {
                    batteryIV.setImageResource(R.drawable.ic_battery_20);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                } else {
                    batteryIV.setImageResource(R.drawable.ic_battery_0);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;

                    try {
                        // Warns only if the stored reading dropped since the one before, the same
                        // rule as in the receiver. Here it can fire again on every onStart while
                        // both values stay unchanged.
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

    /**
     * Unregisters the broadcast receiver to stop receiving device status updates.
     **/
    @Override
    public void onStop() {
        super.onStop();

        // After this, broadcasts no longer reach this activity; the statics keep the last values
        // for the next onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }
}
