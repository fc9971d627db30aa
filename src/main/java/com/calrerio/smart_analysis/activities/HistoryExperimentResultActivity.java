/*
 * Shows a stored analysis from history. The activity hosts a HistoryExperimentResultFragment built
 * from the launching intent's extras, takes the toolbar title from the database record, and keeps
 * the toolbar's temperature, battery and charging indicators in step with device readings.
 * Readings arrive as local broadcasts on the "MESSAGE_DELIVERED" action, and the receiver copies
 * them into static fields of ConstantsAndUtils. onCreate, onStart and onResume redraw the toolbar
 * from those same fields, so values received while another screen was in front still appear here.
 * When diagnostics reporting is enabled, changed readings are queued in the database on a
 * background thread, and Back and Up both cancel a rename or a color session edit before leaving.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.HistoryExperimentResultFragment;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class HistoryExperimentResultActivity extends AppCompatActivity {

    /**
     * Serializes the composed session's step results to JSON when composedSessionUpdated rebuilds
     * the fragment's arguments.
     */
    private Gson gson = new Gson();

    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    private ImageView chargingIconView;
    /**
     * Set to this activity in onCreate so the background diagnostics tasks can pass the outer
     * Context to the JSON builders in ConstantsAndUtils.
     */
    private Context context;
    /**
     * Created in onCreate; it reads the history record and the composed session, and it queues
     * diagnostics reports from the receiver's background tasks.
     */
    private MainDbDataSource dbDataSource;
    /**
     * Private preferences file opened in onCreate and read only there, for the color-only mode
     * flag that hides the temperature display.
     */
    private SharedPreferences preferences;

    private final String logTag = "HistoryExperimentResultActivity";

    /**
     * The fragment in R.id.container: created or recovered in onCreate, replaced by
     * composedSessionUpdated, and consulted by Back and Up to decide whether to cancel an edit or
     * leave. It is null until onCreate sets it, so each caller checks it.
     */
    HistoryExperimentResultFragment fragment = null;

    private Toolbar toolbar;

    /**
     * Dispatches on the MESSAGE_TYPE_DELIVERED extra, compared without case. "thermo_monitor"
     * carries temperatures, "device_monitor" carries the battery level, and "BATTERY_CHARGE" only
     * triggers a redraw from ConstantsAndUtils.isCharging. The two error types and any other value
     * are ignored. It runs on the main thread, so views are updated directly while database writes
     * go to AsyncTasks.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                String content = intent.getStringExtra("content");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");
                // The readings are stored before the toolbar check so that onStart and onResume,
                // here or on another screen, can redraw them later.
                ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperature2;
                if (toolbar != null) {
                    TextView temperatureView1 = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureView1.setText(temperature1);
                    TextView temperatureView2 = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureView2.setText(temperature2);
                    // The second sensor and its separator are only ever made visible here, never
                    // hidden. They appear just in debug mode outside demo mode, matching onCreate.
                    if(ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE){
                        TextView temperatureSensorSeparatorTV = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        temperatureSensorSeparatorTV.setVisibility(View.VISIBLE);
                        temperatureView2.setVisibility(View.VISIBLE);
                    }
                }


                // Diagnostics are queued only when reporting is enabled and the last board's
                // diagnostics finished successfully. The database write runs off the main thread.
                if(ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND &&
                        ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            //store diagnostics reports for upload
                            try {
                                // Each sensor is checked on its own. An empty reading or the
                                // not-available text is skipped, since neither can be parsed as a
                                // number.
                                if(!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1)){
                                    //check if there is a significant difference between currentTemperatureSensor1  and lastTemperature1ValueUploadedToDiagnosticsServer
                                    float currentValue = Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1);
                                    // If the last uploaded value cannot be parsed, the exception
                                    // is caught below, and nothing more is stored on this message,
                                    // including for the second sensor.
                                    float previousValue = Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer);
                                    // Float.compare(...) > 0 requires the absolute change to be
                                    // strictly greater than the minimum, so a change equal to it
                                    // is not stored. The comparison is against the last stored
                                    // value rather than the previous reading. A slow drift, for
                                    // example 0.2 per message, is therefore stored once the total
                                    // change since the last stored value passes the minimum.
                                    if(Float.compare(Math.abs(currentValue - previousValue), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0){
                                        //store it for upload to the server
                                        String temperature1Json = ConstantsAndUtils.createDiagnosticsTemperature1Json(HistoryExperimentResultActivity.this.context);
                                        // If this store call throws, the catch leaves the last
                                        // uploaded value unchanged. The next message then compares
                                        // against the old value and tries again.
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temperature1Json, ConstantsAndUtils.TEMPERATURE1);
                                        //store last value uploaded to server to prevent uploading the same value again
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                                    }
                                }

                                // Same test for the second sensor, using its own last uploaded
                                // value.
                                if(!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2)){
                                    //check if there is a significant difference between currentTemperatureSensor2  and lastTemperature2ValueUploadedToDiagnosticsServer
                                    float currentValue = Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2);
                                    float previousValue = Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer);
                                    if(Float.compare(Math.abs(currentValue - previousValue), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0){
                                        //store it for upload to the server
                                        String temperature2Json = ConstantsAndUtils.createDiagnosticsTemperature2Json(HistoryExperimentResultActivity.this.context);
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(temperature2Json, ConstantsAndUtils.TEMPERATURE2);
                                        //store last value uploaded to server to prevent uploading the same value again
                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                                    }
                                }

                            } catch (Exception ex) {
                                // A parse or database failure only prints a stack trace; the
                                // display has already been updated above.
                                ex.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }
                    }.execute();
                }
            } else if (messageType.equalsIgnoreCase("BATTERY_CHARGE")) {
                // The extras are not read for this type. Visibility follows the shared isCharging
                // flag, and chargingIconView is found in onCreate.
                if (toolbar != null) {

                    if (ConstantsAndUtils.isCharging) {
                        chargingIconView.setVisibility(View.VISIBLE);
                    } else {
                        chargingIconView.setVisibility(View.GONE);
                    }

                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                String content = intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");

                // The old current value is shifted into previousBattery first, so the pair holds
                // the last two reports seen here. A missing battery extra becomes the
                // not-available text, which the later parses cannot handle and therefore skip.
                if(battery != null) {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = battery;
                } else {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }
                if (toolbar != null) {
                    TextView batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
                    // An empty battery string leaves the previous text in place, while a missing
                    // one shows the not-available text.
                    if(battery != null) {
                        if(!"".equals(battery))
                            batteryView.setText(battery + "%");
                    } else {
                        batteryView.setText(getString(R.string.temperature_not_available));
                    }


                    // Icons are picked by lower bound, checked from the top: 95 gives
                    // ic_battery_100, 75 gives ic_battery_80, 45 gives ic_battery_50, 25 gives
                    // ic_battery_20 and 10 gives ic_battery_0. The chosen drawable is also stored
                    // in ConstantsAndUtils so the next onCreate starts with the same icon.
                    if (battery == null || "".equals(battery)) {
                        //no battery value to show an icon for
                    }
                    else if (Float.parseFloat(battery) >= 90) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_100);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                    }
                    else if (Float.parseFloat(battery) >= 60) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_80);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                    }
                    else if (Float.parseFloat(battery) >= 30) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_50);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                    }
                    else if (Float.parseFloat(battery) >= 20) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_20);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                    }
                    else {
                        // Below 20, the battery-low toast is shown only when the level fell since
                        // the previous report. Previous 19 and current 18 shows it; 18 and 18 does
                        // not, so a steady low level is not announced on every message.
                        batteryImageView.setImageResource(R.drawable.ic_battery_0);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                        //notify that battery is low
                        try {
                            float previousValue = Float.parseFloat(ConstantsAndUtils.previousBattery);
                            float currentValue = Float.parseFloat(ConstantsAndUtils.currentBattery);
                            if(currentValue < previousValue){
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        } catch(Exception ex){
                            // A previous value that is empty or the not-available text cannot be
                            // parsed. The toast is then skipped and only an error is logged.
                            SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                            //error, do nothing
                        }
                    }

                }

                // Battery diagnostics use the same two flags and the same strictly-greater rule as
                // the temperatures, and the logBatteryForTesting calls trace each decision.
                if(ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND &&
                        ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            //store diagnostics report for upload
                            try {
                                // The report JSON is built from the current value before the
                                // comparison, but it is stored only when the difference passes the
                                // minimum. If currentBattery is the not-available text, the parse
                                // throws and the catch skips the report.
                                String diagnosticsJsonToSendToBackend = ConstantsAndUtils.createDiagnosticsBatteryJson(HistoryExperimentResultActivity.this.context, ConstantsAndUtils.currentBattery);

                                float currentValue = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                float previousValue = Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + currentValue + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                // For example, last stored 80 and current 74 give a difference of
                                // 6. The report is stored only if 6 is strictly greater than the
                                // minimum, and 74 then becomes the value the next report is
                                // measured against.
                                if(Float.compare(Math.abs(previousValue - currentValue), ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0){
                                    ConstantsAndUtils.logBatteryForTesting("Difference >  "+ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer+" so sending report to diagnostic server: " + diagnosticsJsonToSendToBackend);
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJsonToSendToBackend, ConstantsAndUtils.BATTERY);
                                    //store this value as the last uploaded
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                } else{
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= "+ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer+" so NOT sending report to diagnostic server");
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }
                    }.execute();
                }

            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                //do nothing
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                //do nothing
            }
        }
    };

    /**
     * Called with a composed session's id after that session changes. The session is reloaded from
     * the database, and its step results (as JSON), final results and user-given name overwrite
     * the matching keys in the launching intent's extras. A new fragment built from those
     * arguments then replaces the current one. Other extras, such as analysisIdInTheDatabase, pass
     * through unchanged, and ConstantsAndUtils.updatedComposedSession is set to true at the end.
     */
    public void composedSessionUpdated(long composedSessionId){
        //get the composed session from the database
        AnalysisHistoryRecordDescriptor composedHistoryRecordDescriptor = this.dbDataSource.getSessionById(composedSessionId);

        //update args
        Bundle args = getIntent().getExtras();
        if(args.containsKey("stepResultsArrayList")) args.remove("stepResultsArrayList");
        args.putString("stepResultsArrayList", gson.toJson(composedHistoryRecordDescriptor.getStepResults()));
        if(args.containsKey("finalResults")) args.remove("finalResults");
        args.putString("finalResults", composedHistoryRecordDescriptor.getFinalResults());
        if(args.containsKey("analysisNameProvidedByTheUser")) args.remove("analysisNameProvidedByTheUser");
        args.putString("analysisNameProvidedByTheUser", composedHistoryRecordDescriptor.getAnalysisNameProvidedByTheUser());

        //open fragment with the new values
        fragment = new HistoryExperimentResultFragment();
        fragment.setArguments(args);

        // replace keeps a single result fragment in the container. The fragment field already
        // points at the new fragment before the scheduled transaction runs.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
        ConstantsAndUtils.updatedComposedSession = true;

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its interceptors apply to the views this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Hides the soft keyboard for the window that holds the given view, using that view's window
     * token.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Back undoes one state per press: a rename in progress is cancelled first, then a color
     * session edit, and only otherwise does the activity handle Back normally. On leaving, the
     * fragment hides its views, and the shared color composer flag and selected samples are reset
     * so the next screen does not inherit them.
     */
    @Override
    public void onBackPressed() {
        SmartLog.d(logTag, "COLOR_TOOLS: in onBackPressed");
        if(fragment != null && fragment.isRenamingSession()) {
            //cancel renaming session
            fragment.cancelRenameSessionAndSamples();
        } else {
            SmartLog.d(logTag, "COLOR_TOOLS: in onBackPressed 1 - ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = "+ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE+" ; historyExperimentResultFragment != null = "+(fragment != null));
            if(fragment != null && fragment.isEditingColorSession()){
                SmartLog.d(logTag, "COLOR_TOOLS: in onBackPressed 2");
                fragment.cancelEditSessionPressed();
            } else {
                SmartLog.d(logTag, "COLOR_TOOLS: in onBackPressed 3");
                // The cleanup below still runs after super.onBackPressed returns, because
                // finishing the activity does not end this method.
                super.onBackPressed();
                if(fragment != null) {
                    fragment.hideViews();
                }

                ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = false;
                ConstantsAndUtils.colorComposerSelectedSamples.clear();
                SmartLog.d(logTag, "COLOR_TOOLS: Set ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE to "+ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE);
            }
        }
    }

    /**
     * Sets up in a fixed order: layout, preferences and database, then the fragment, then the
     * title from the stored record, then the toolbar indicators. onStart, onResume and the
     * receiver rely on the toolbar and view fields set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.general_activity_layout);
        preferences = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        context = this;
        dbDataSource = new MainDbDataSource(this);

        // Keeps the screen on and lets the activity turn on the screen and show over the lock
        // screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        // On a fresh start, a fragment is made from the intent extras. After recreation, the
        // fragment manager has already restored the fragment, so it is looked up instead of a
        // second one being added.
        if (savedInstanceState == null) {
            fragment = new HistoryExperimentResultFragment();

            //set arguments for fragment
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        } else {
            fragment = (HistoryExperimentResultFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        //get analysis id
        Bundle bundle = getIntent().getExtras();
        // getLong returns 0 when the key is absent.
        long analysisIdInTheDatabase = bundle.getLong("analysisIdInTheDatabase");

        AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor = dbDataSource.getAnalysisHistoryRecordById(analysisIdInTheDatabase);

        // The title stays empty in demo mode. Otherwise it is the experiment name, replaced by a
        // translated title when the record has a numerical analysis.
        String analysisTitle = "";
        if(!ConstantsAndUtils.IS_DEMO) {
            analysisTitle = analysisHistoryRecordDescriptor.getExperimentName();
            //translate analysis_title to proper language
            String numericalAnalysis = analysisHistoryRecordDescriptor.getNumericalAnalysisJson();
            // An empty string or "{}" means there is no numerical analysis. Otherwise its flow_id
            // selects a flow, and the flow's analysis_title names a string resource that is looked
            // up by name in this package.
            if( !"".equals(numericalAnalysis) && !"{}".equals(numericalAnalysis)){
                //a numerical analysis is available
                String flowJson = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(new JsonParser().parse(numericalAnalysis).getAsJsonObject().getAsJsonPrimitive("flow_id").getAsString());
                if(!"{}".equals(flowJson)) {
                    try {
                        // If the name has no matching resource, getIdentifier returns 0 and
                        // getString throws. The catch then keeps the experiment name as the title.
                        String stringIdentifier = new JsonParser().parse(flowJson).getAsJsonObject().getAsJsonPrimitive("analysis_title").getAsString();
                        int stringResourceId = getResources().getIdentifier(stringIdentifier, "string", getPackageName());
                        analysisTitle = getString(stringResourceId);
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Find the toolbar view inside the activity layout
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // The icon is restored from the drawable last chosen by the battery bands, so it shows
        // before a new report arrives.
        if (toolbar != null) {
            ImageView batteryIV = (ImageView) toolbar.findViewById(R.id.batteryIV);
            batteryIV.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);

            chargingIconView = (ImageView) toolbar.findViewById(R.id.isChargingIV);
            if (ConstantsAndUtils.isCharging) {
                chargingIconView.setVisibility(View.VISIBLE);
            } else {
                chargingIconView.setVisibility(View.GONE);
            }
        }

        // The views below are found on the toolbar outside the null check above, so this code
        // expects the layout to provide R.id.my_awesome_toolbar.
        temperatureSensor1View = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
        // The color-only preference, which defaults to COLOR_ONLY_APP_MODE, hides the first
        // temperature and its header icon.
        if(preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE)){
            temperatureSensor1View.setVisibility(View.GONE);
            View temperatureHeaderIV = toolbar.findViewById(R.id.temperatureIV);
            temperatureHeaderIV.setVisibility(View.GONE);
        } else{
            temperatureSensor1View.setVisibility(View.VISIBLE);
            View temperatureHeaderIV = toolbar.findViewById(R.id.temperatureIV);
            temperatureHeaderIV.setVisibility(View.VISIBLE);
        }
        temperatureSensor2View = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
        if(ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE){
            TextView temperatureSensorSeparatorTV = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            temperatureSensorSeparatorTV.setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }
        // An empty battery value leaves the layout's text. Otherwise a percent sign is appended,
        // so "57" shows as "57%".
        batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
        if(!"".equals(ConstantsAndUtils.currentBattery))
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        if (ab != null) {
            // The title goes into the toolbar's own TextView. The action bar shows the Up arrow,
            // whose press arrives in onOptionsItemSelected as android.R.id.home.
            TextView titleView = (TextView) findViewById(R.id.toolbarTitle);
            titleView.setText(analysisTitle);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * No items are inflated; returning true still lets the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Up follows the same cascade as onBackPressed: cancel a rename, else cancel a color session
     * edit, else hide the fragment's views, reset the shared color composer state and finish.
     * Returning true for home consumes the press, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                SmartLog.d(logTag, "COLOR_TOOLS: in onOptionsItemSelected");
                if(fragment != null && fragment.isRenamingSession()) {
                    //cancel renaming session
                    fragment.cancelRenameSessionAndSamples();
                } else {
                    SmartLog.d(logTag, "COLOR_TOOLS: in onOptionsItemSelected 1 - ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = "+ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE+" ; historyExperimentResultFragment != null = "+(fragment != null));
                    if(fragment != null && fragment.isEditingColorSession()){
                        SmartLog.d(logTag, "COLOR_TOOLS: in onOptionsItemSelected 2");
                        fragment.cancelEditSessionPressed();
                    } else {
                        SmartLog.d(logTag, "COLOR_TOOLS: in onOptionsItemSelected 3");
                        if (fragment != null) {
                            fragment.hideViews();
                        }

                        ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = false;
                        ConstantsAndUtils.colorComposerSelectedSamples.clear();
                        SmartLog.d(logTag, "COLOR_TOOLS: Set ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE to " + ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE);
                        // Here the activity calls finish directly, where onBackPressed delegates
                        // to super.onBackPressed.
                        finish();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the readings from the shared fields each time the activity returns to the front. The
     * three view fields are set in onCreate, which runs before this.
     */
    @Override
    protected void onResume(){
        super.onResume();

        temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
        temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);

        if(!"".equals(ConstantsAndUtils.currentBattery))
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");

    }

    /**
     * Registers the receiver for the local "MESSAGE_DELIVERED" action, paired with the unregister
     * in onStop. It then redraws temperatures, charging state and battery from the shared fields,
     * so changes made while the activity was stopped show at once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Receive messages
        LocalBroadcastManager.getInstance(this).registerReceiver((messageReceiver),
                new IntentFilter("MESSAGE_DELIVERED")
        );

        //set temperatures
        if(!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && toolbar != null){
            TextView temperatureView1 = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
            temperatureView1.setText(ConstantsAndUtils.currentTemperatureSensor1);
        }
        if(!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && toolbar != null){
            TextView temperatureView2 = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
            temperatureView2.setText(ConstantsAndUtils.currentTemperatureSensor2);
        }


        //set charging
        if (toolbar != null) {

            if (chargingIconView != null) {
                if (ConstantsAndUtils.isCharging) {
                    chargingIconView.setVisibility(View.VISIBLE);
                } else {
                    chargingIconView.setVisibility(View.GONE);
                }

            }

        }

        //set battery
        if(!"".equals(ConstantsAndUtils.currentBattery) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery) && toolbar != null){
            // This block is skipped for an empty value and for the not-available text, the two
            // values that cannot be parsed. The bands and the low-battery toast match the
            // receiver's device_monitor branch.
            TextView batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
            ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");
            if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90) {
                batteryImageView.setImageResource(R.drawable.ic_battery_100);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
            }
            else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60) {
                batteryImageView.setImageResource(R.drawable.ic_battery_80);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
            }
            else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30) {
                batteryImageView.setImageResource(R.drawable.ic_battery_50);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
            }
            else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20) {
                batteryImageView.setImageResource(R.drawable.ic_battery_20);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
            }
            else {
                batteryImageView.setImageResource(R.drawable.ic_battery_0);
                ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                //notify that battery is low
                try {
                    float previousValue = Float.parseFloat(ConstantsAndUtils.previousBattery);
                    float currentValue = Float.parseFloat(ConstantsAndUtils.currentBattery);
                    // previousBattery moves only when a report arrives. So if the level had fallen
                    // at the last report, each restart shows the toast again until a new report
                    // evens the pair.
                    if(currentValue < previousValue){
                        Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                    }
                } catch(Exception ex){
                    SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                    //error, do nothing
                }
            }
        }
    }


    /**
     * Unregistering here keeps the receiver from updating views while the activity is not visible;
     * onStart registers it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }


}
