/*
 * Drives a history screen: it hosts a history-filter fragment and keeps its toolbar showing two
 * temperature readings, battery level, a charging indicator and the state of a database backup
 * sync. Five local broadcast receivers are registered in onStart and removed in onStop, and each
 * turns incoming intents into view updates. Readings, baselines and flags live in static fields of
 * ConstantsAndUtils, so they outlive the activity and are re-applied in onCreate, onStart and
 * onResume. When diagnostics reporting is enabled, temperature and battery changes larger than a
 * threshold are queued in the database as reports, on an AsyncTask. The views used by the
 * receivers are looked up in onCreate, so that must complete before any broadcast arrives.
 */
package com.calrerio.smart_analysis.activities;

import android.app.Dialog;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.demo_stubs.fragments.HistoryFilterStubFragment;
import com.calrerio.smart_analysis.fragments.HistoryFilterFragment;
import com.calrerio.smart_analysis.interfaces.IHistoryFilterFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The sync views are assigned only when the action bar exists, and most of the toolbar views are
 * read straight from the toolbar. The receivers and lifecycle methods rely on both being set up by
 * onCreate.
 */
public class HistoryActivity extends AppCompatActivity {

    /**
     * Can be null if the layout has no toolbar with this id, which is why most receiver paths
     * check it before touching toolbar views.
     */
    private Toolbar toolbar;

    /**
     * Created by displayProgressDialog and dismissed in onStop. It holds only the most recently
     * created dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Private preference file opened in onCreate. It is read for the backup-enabled flag and the
     * color-only toggle.
     */
    private SharedPreferences preferences;
    /**
     * Set to this activity in onCreate. Inside the receivers the onReceive parameter is also named
     * context and hides this field, so the background tasks reach it as
     * HistoryActivity.this.context.
     */
    private Context context;
    private MainDbDataSource dbDataSource;
    /**
     * Along with syncContainer and refreshButton, assigned only inside the action-bar block of
     * onCreate. All sync receivers and setSyncingDbWithService write to them.
     */
    private TextView syncStatusView;
    private LinearLayout syncContainer;
    private ImageButton refreshButton;
    /**
     * Both temperature views are bound in onCreate and refreshed from the static readings in
     * onResume.
     */
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;


    /**
     * Bound only when the toolbar exists, which is why onStart checks it for null before use.
     */
    private ImageView chargingIcon;
    private TextView batteryView;
    /**
     * Either the stub or the real fragment, chosen by IS_DEMO. It is reached only through the
     * interface so the activity works with both.
     */
    private IHistoryFilterFragment filterFragment;
    private TextView toolbarTitleView;
    private final String logTag = "HistoryActivity";


    /**
     * Restyles the sync pill as inactive (grey border, grey icon, grey text "<db_backup>:
     * <not_active>") and replaces its click listener. The listener set in onCreate calls
     * syncDbWithService, and nothing else restores it. After this runs, tapping the pill opens a
     * dialog pointing to the orders section instead of starting a sync.
     */
    private void showBackupNotActive() {
        syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_grey_border);
        refreshButton.setBackgroundResource(R.drawable.ic_refresh_grey);
        syncStatusView.setTextColor(getResources().getColor(R.color.grey_600));
        syncStatusView.setText(getString(R.string.db_backup) + ": " + getString(R.string.not_active));

        syncContainer.setOnClickListener(
                new View.OnClickListener() {
                    // Failures while dismissing are logged and swallowed, so navigation to
                    // OrdersActivity still happens.
                    private void goToOrders(final Dialog dialog, View v) {
                        try { dialog.dismiss(); } catch (Exception e) { e.printStackTrace(); SmartLog.e(logTag, "Error dismissing Dialog"); } Intent i = new Intent(context, OrdersActivity.class); startActivity(i); }

                    private void dismissDialog(final Dialog dialog, View v) { try { dialog.dismiss(); } catch (Exception e) { e.printStackTrace(); SmartLog.e(logTag, "Error dismissing Dialog"); } }

                    @Override
                    public void onClick(View view) {
                        // A new dialog is built on each tap, and its buttons capture this instance
                        // through the lambdas below.
                        final Dialog dialog = new Dialog(context);
                        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        // The window feature must be requested before setContentView. The
                        // framework rejects feature requests once content has been added.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.go_to_section_dialog);

                        TextView title = (TextView) dialog.findViewById(R.id.goToSectionTitleTV);
                        title.setText(getString(R.string.buy_services));

                        TextView textView = (TextView) dialog.findViewById(R.id.goToSectionTV);
                        // The message is a format string that receives the orders section title as
                        // its argument.
                        textView.setText(getString(R.string.try_to_buy_service,getString(R.string.orders_section_title)));

                        Button acceptButton = (Button) dialog.findViewById(R.id.goToSectionOkButton);
                        Button cancelButton = (Button) dialog.findViewById(R.id.goToSectionCancelButton);

                        acceptButton.setOnClickListener(v -> goToOrders(dialog, v));
                        cancelButton.setOnClickListener(v -> dismissDialog(dialog, v));

                        dialog.show();

                    }
                }
        );

        // Hides the refresh icon and forces the pill visible, so the inactive state is shown even
        // if the pill was hidden before.
        refreshButton.setVisibility(View.GONE);
        syncContainer.setVisibility(View.VISIBLE);
    }



    /**
     * Dispatches on the MESSAGE_TYPE_DELIVERED extra, compared case-insensitively. Temperature,
     * charging and battery messages are handled, and the two error types fall through with no
     * effect.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                intent.getStringExtra("content");
                String temperatureSensor1 = intent.getStringExtra("temperature1");
                String temperatureSensor2 = intent.getStringExtra("temperature2");
                // Kept in static fields so that onCreate, onStart and onResume of any later
                // instance can redisplay the last reading.
                ConstantsAndUtils.currentTemperatureSensor1 = temperatureSensor1;
                ConstantsAndUtils.currentTemperatureSensor2 = temperatureSensor2;
                if (toolbar != null) {
                    // The views are looked up from the toolbar on each message rather than taken
                    // from the fields.
                    TextView temperatureSensor1View = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureSensor1View.setText(temperatureSensor1);

                    TextView temperatureSensor2View = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureSensor2View.setText(temperatureSensor2);
                    // The second sensor and its separator are only ever made visible here (debug
                    // and not demo). Nothing in this class hides them again.
                    if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                        TextView separator = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        separator.setVisibility(View.VISIBLE);
                        temperatureSensor2View.setVisibility(View.VISIBLE);
                    }
                }

                // Diagnostics are queued only when reporting is enabled and the last board
                // diagnostics finished successfully.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND && ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                    // Parsing and the database write run on a background thread. The pre and post
                    // hooks are intentionally empty.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... unused) {

                            try {
                                // Empty values and the not-available placeholder are skipped
                                // because Float.parseFloat would throw on them.
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1)) {
                                    // The absolute difference from the last value queued, not from
                                    // the previous reading. For example, current 23.4 and last
                                    // queued 22.9 give 0.5. If either string is not numeric, the
                                    // exception is caught below, nothing is queued and sensor 2 is
                                    // skipped for this message as well.
                                    float temperatureDiff = Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer));
                                    // Float.compare(...) > 0 means strictly greater, so a
                                    // difference exactly equal to the threshold queues nothing.
                                    if (Float.compare(temperatureDiff,ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        String jsonString = ConstantsAndUtils.createDiagnosticsTemperature1Json(HistoryActivity.this.context);
                                        // Queues the JSON as a not-yet-uploaded report tagged
                                        // TEMPERATURE1.
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(jsonString, ConstantsAndUtils.TEMPERATURE1);
                                        // The baseline moves only when a report is queued, so slow
                                        // drift adds up. With a threshold of 1.0, readings of
                                        // 20.0, 20.6 and 21.2 against a baseline of 20.0 queue a
                                        // report only at 21.2.
                                        ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                                    }
                                }

                                // Same rule as sensor 1, against its own baseline, and it shares
                                // the same try block.
                                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2)) {
                                    float temperatureDiff = Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer));
                                    if (Float.compare(temperatureDiff,ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                        String jsonString = ConstantsAndUtils.createDiagnosticsTemperature2Json(HistoryActivity.this.context);
                                        dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(jsonString, ConstantsAndUtils.TEMPERATURE2);
                                        ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                                    }
                                }
                            } catch(Exception e) {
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
                // The charging state is read from the static flag, not from the intent.
                // chargingIcon is bound only when the toolbar exists, which is what this check
                // covers.
                if (toolbar != null) {
                    if (ConstantsAndUtils.isCharging) {
                        chargingIcon.setVisibility(View.VISIBLE);
                    } else {
                        chargingIcon.setVisibility(View.GONE);
                    }
                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                intent.getStringExtra("content");
                // A missing battery extra is recorded as the not-available text below, and the
                // previous value is shifted first. That pair drives the low-battery toast.
                String batteryLevel = intent.getStringExtra("battery");
                if (batteryLevel != null) {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = batteryLevel;
                } else {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
                }
                if (toolbar != null) {
                    TextView batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIcon = (ImageView) toolbar.findViewById(R.id.batteryIV);
                    if (batteryLevel != null) {
                        // An empty string leaves the displayed text unchanged. A missing value
                        // shows the not-available text with no percent sign.
                        if (!"".equals(batteryLevel)) {
                            batteryView.setText(batteryLevel + "%");
                        }
                    } else {
                        batteryView.setText(getString(R.string.temperature_not_available));
                    }


                    // Picks the icon by lower bound: 90 and above gives full, 60 gives 80, 30
                    // gives 50, 20 gives 20, and anything lower gives empty. For example, "45"
                    // selects the 50 icon. The drawable id is saved statically so onCreate of a
                    // later instance can restore it.
                    if (batteryLevel == null || "".equals(batteryLevel)) {
                        // No reading to show, so the current icon is kept.
                    } else if (Float.parseFloat(batteryLevel) >= 90) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_100);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                    } else if (Float.parseFloat(batteryLevel) >= 60) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_80);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                    } else if (Float.parseFloat(batteryLevel) >= 30) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_50);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                    } else if (Float.parseFloat(batteryLevel) >= 20) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_20);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                    } else {
                        // Below 20 the toast appears only if the level dropped since the previous
                        // reading. For example, 18 after 19 shows it, and 18 after 18 does not. A
                        // non-numeric previous value, such as the not-available text, throws and
                        // is only logged.
                        batteryIcon.setImageResource(R.drawable.ic_battery_0);
                        ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                        try {
                            if (Float.parseFloat(ConstantsAndUtils.currentBattery)
                                    < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
                        }
                    }
                }

                // Same gate as the temperature reports.
                if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND && ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... unused) {

                            try {
                                // The JSON is built before the comparison, so it is created even
                                // when nothing is queued.
                                String jsonString = ConstantsAndUtils.createDiagnosticsBatteryJson(HistoryActivity.this.context, ConstantsAndUtils.currentBattery);
                                float batteryNow = Float.parseFloat(ConstantsAndUtils.currentBattery);
                                // For example, last queued 80 and now 74.5 give a difference of
                                // 5.5, and a report is queued only if that is strictly above the
                                // threshold. If the current value is the not-available text,
                                // parsing throws, the exception is caught, and neither the queue
                                // nor the baseline changes.
                                float batteryDiff = Math.abs(Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer) - batteryNow);
                                ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + batteryNow + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                if (Float.compare(batteryDiff,ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
                                    ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + jsonString);
                                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(jsonString, ConstantsAndUtils.BATTERY);
                                    // The baseline advances only on a queued report, as with the
                                    // temperatures.
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                } else {
                                    ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");

                                }

                            } catch(Exception e) {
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
                // not handled here
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                // not handled here
            }
        }
    };


    /**
     * Reports upload progress. Missing extras default to -1.
     */
    private BroadcastReceiver syncUploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int uploaded = intent.getIntExtra("uploaded", -1);
            int total = intent.getIntExtra("total", -1);
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: uploaded is " + uploaded + " and total = " + total);
            syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_green);
            refreshButton.setBackgroundResource(R.drawable.ic_refresh_green);
            syncStatusView.setTextColor(getResources().getColor(R.color.green_500));
            // Zero remaining shows "synced". For example, 3 of 10 shows the uploading text with "3
            // / 10". If both extras are missing, -1 minus -1 is 0, which also shows "synced".
            if (total - uploaded == 0) {
                syncStatusView.setText(getString(R.string.synced));
            } else {
                syncStatusView.setText(getString(R.string.uploading, uploaded + " / " + total));
            }
            // Backup counts as disabled unless the preference is set. In demo mode the pill's
            // visibility is left as it is.
            boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
            if (!ConstantsAndUtils.IS_DEMO) {
                if (backupEnabled) {
                    refreshButton.setVisibility(View.VISIBLE);
                    syncContainer.setVisibility(View.VISIBLE);
                } else {
                    showBackupNotActive();
                }
            }
            // Lets the fragment refresh its list after records changed.
            if (filterFragment != null) {
                filterFragment.updateAdapter();
            }
        }
    };


    /**
     * Reports download progress. While session hashes are being checked, the pill turns yellow
     * with the refresh icon hidden, and its text is left unchanged.
     */
    private BroadcastReceiver syncDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int downloaded = intent.getIntExtra("downloaded", -1);
            int total = intent.getIntExtra("total", -1);
            boolean isCheckingSessionsHashes = intent.getBooleanExtra("isCheckingSessionsHashes", false);
            SmartLog.d(logTag, "SESSIONS_HASHES: uploaded is " + downloaded + ", total is " + total + " and isCheckingSessionsHashes = " + isCheckingSessionsHashes);
            if (!isCheckingSessionsHashes) {
                syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_green);
                refreshButton.setBackgroundResource(R.drawable.ic_refresh_green);
                syncStatusView.setTextColor(getResources().getColor(R.color.green_500));
                // Same arithmetic as the upload receiver. For example, 7 of 7 gives 0 remaining
                // and shows "synced".
                if (total - downloaded == 0) {
                    syncStatusView.setText(getString(R.string.synced));
                } else {
                    syncStatusView.setText(getString(R.string.downloading, downloaded + " / " + total));
                }
                boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                if (!ConstantsAndUtils.IS_DEMO) {
                    if (backupEnabled) {
                        refreshButton.setVisibility(View.VISIBLE);
                        syncContainer.setVisibility(View.VISIBLE);
                    } else {
                        showBackupNotActive();
                    }
                }
                if (filterFragment != null) {
                    filterFragment.updateAdapter();
                }
            } else {
                syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_yellow);
                refreshButton.setVisibility(View.GONE);
                syncStatusView.setTextColor(getResources().getColor(R.color.yellow_700));
            }
        }
    };



    /**
     * Handles general sync state. An error text is tried first, then the OK and
     * checking-edited-session types.
     */
    private BroadcastReceiver syncStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncing = intent.getBooleanExtra("is_syncing", false);
            String errorMessage = intent.getStringExtra("MESSAGE_TYPE_ERROR");
            String messageType = intent.getStringExtra("MESSAGE_TYPE");
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing + " ; errorOccurred = " + errorMessage);
            // Only an empty string skips this branch. A missing extra gives null, which is not
            // equal to "" and so is handled as an error message too.
            if (!"".equals(errorMessage)) {
                // The number of history records still waiting for backup is appended to the
                // message in parentheses.
                int remainingRecords = dbDataSource.countAnalysisHistoryRecordToBeSentToDbBackupToMicroservice();
                if (remainingRecords > 0) {
                    errorMessage = errorMessage + " (" + getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, remainingRecords) + ")";
                }
                syncStatusView.setText(errorMessage);
                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : setting color 1");
                // Red for error, yellow with the refresh icon hidden for warning. Any other type
                // keeps the current colors and only changes the text.
                if (ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR.equals(messageType)) {
                    syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_red);
                    refreshButton.setBackgroundResource(R.drawable.ic_refresh_red);
                    syncStatusView.setTextColor(getResources().getColor(R.color.red_500));
                } else if (ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_WARNING.equals(messageType)) {
                    syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_yellow);
                    refreshButton.setVisibility(View.GONE);
                    syncStatusView.setTextColor(getResources().getColor(R.color.yellow_700));
                }
                // Unlike the other paths, this one does not make the refresh button visible again,
                // so after a warning it stays hidden until another update shows it.
                boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                if (!ConstantsAndUtils.IS_DEMO) {
                    if (backupEnabled) {
                        syncContainer.setVisibility(View.VISIBLE);
                    } else {
                        showBackupNotActive();
                    }
                }
            } else if (ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_OK.equals(messageType)) {

                // When idle: green "synced". While syncing: yellow "please wait" with the refresh
                // icon hidden, so a second sync cannot be requested from it.
                if (!syncing) {
                    syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_green);
                    refreshButton.setBackgroundResource(R.drawable.ic_refresh_green);
                    syncStatusView.setTextColor(getResources().getColor(R.color.green_500));
                    syncStatusView.setText(getString(R.string.synced));
                } else {
                    syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_yellow);
                    refreshButton.setVisibility(View.GONE);
                    syncStatusView.setTextColor(getResources().getColor(R.color.yellow_700));
                    syncStatusView.setText(getString(R.string.please_wait));
                }
                boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                if (!ConstantsAndUtils.IS_DEMO) {
                    if (backupEnabled) {
                        // The refresh icon reappears only when no sync is running.
                        if (!syncing) {
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                        syncContainer.setVisibility(View.VISIBLE);
                    } else {
                        showBackupNotActive();
                    }
                }

            } else if (ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_CHECKING_EDITED_SESSION.equals(messageType)) {
                // This branch is reached only when the error text equals "", so it sets the status
                // text to empty while turning the pill yellow.
                syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_yellow);
                refreshButton.setVisibility(View.GONE);
                syncStatusView.setTextColor(getResources().getColor(R.color.yellow_700));
                syncStatusView.setText(errorMessage);
            }
        }
    };


    /**
     * Acts only on going offline. An online update just logs and leaves the state for the sync
     * broadcasts to restore.
     */
    private BroadcastReceiver connectionStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean online = intent.getBooleanExtra("online",false);
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: online is " + online);
            if (!online) {
                // Builds the offline message, and appends the pending-record count when it is
                // above zero, as in syncStatusReceiver.
                int remainingRecords = dbDataSource.countAnalysisHistoryRecordToBeSentToDbBackupToMicroservice();
                String errorMessage = getString(R.string.cannot_sync_db_because_offline);
                if (remainingRecords > 0) {
                    errorMessage = errorMessage + " (" + getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, remainingRecords) + ")";
                }
                syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_red);
                refreshButton.setBackgroundResource(R.drawable.ic_refresh_red);
                syncStatusView.setText(errorMessage);
                syncStatusView.setTextColor(getResources().getColor(R.color.red_500));
                boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                if (!ConstantsAndUtils.IS_DEMO) {
                    if (backupEnabled) {
                        refreshButton.setVisibility(View.VISIBLE);
                        syncContainer.setVisibility(View.VISIBLE);
                    } else {
                        showBackupNotActive();
                    }
                }
                if (filterFragment != null) {
                    filterFragment.updateAdapter();
                }
            }
        }
    };

    /**
     * Wraps the base context with ViewPump so view inflation for this activity passes through the
     * library's interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * Each call builds a new dialog and replaces the field, so the isShowing check is always false
     * and the dialog is always shown. It cannot be cancelled by the user.
     */
    public void displayProgressDialog() {
        progressDialog = new ProgressDialog(this, R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * While the color session composer is active, Back is handed to the fragment and the activity
     * stays open. Otherwise the fragment's receiver is removed before the activity closes.
     */
    @Override
    public void onBackPressed() {

        if (ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE) {
            filterFragment.colorSessionComposerClosePressed();
        } else {
            if (filterFragment != null) {
                filterFragment.unregisterReceiver();
            }
            super.onBackPressed();
        }
    }


    /**
     * Sets up state in a fixed order: preferences and database source, window flags, fragment,
     * toolbar readings, then the sync pill. The receivers depend on the last step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity_layout);

        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        context = this;
        dbDataSource = new MainDbDataSource(this);

        // keep the screen on and show the activity over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores it, and filterFragment is taken back from the container.
        if (savedInstanceState == null) {
            // The demo stub and the real fragment share the interface, so the rest of the activity
            // does not distinguish them.
            if (ConstantsAndUtils.IS_DEMO) {
                filterFragment = new HistoryFilterStubFragment();
            } else {
                filterFragment = new HistoryFilterFragment();
            }
            // The cast is required because the field is typed by the interface, so both
            // implementations must be Fragment subclasses.
            getSupportFragmentManager().beginTransaction().add(R.id.container, (Fragment) filterFragment).commit();
        } else {
            // On recreation the fragment manager has already re-added the fragment, and it is
            // found again by its container id.
            filterFragment = (IHistoryFilterFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            ImageView batteryIcon = (ImageView) toolbar.findViewById(R.id.batteryIV);
            // Restores the battery icon chosen by the last battery update, which may have come
            // from another instance.
            batteryIcon.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
            chargingIcon = (ImageView) toolbar.findViewById(R.id.isChargingIV);
            if (ConstantsAndUtils.isCharging) {
                chargingIcon.setVisibility(View.VISIBLE);
            } else {
                chargingIcon.setVisibility(View.GONE);
            }
        }

        temperatureSensor1View = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
        // In color-only mode the temperature reading and its icon are hidden. The default comes
        // from COLOR_ONLY_APP_MODE.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE)) {
            temperatureSensor1View.setVisibility(View.GONE);
            View temperatureIcon = toolbar.findViewById(R.id.temperatureIV);
            temperatureIcon.setVisibility(View.GONE);
        } else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            View temperatureIcon = toolbar.findViewById(R.id.temperatureIV);
            temperatureIcon.setVisibility(View.VISIBLE);
        }

        temperatureSensor2View = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            TextView separator = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            separator.setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
        // Only the text is restored here. The battery icon comes from the saved drawable above and
        // is recomputed in onStart.
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");
        }

        // The sync views used by every receiver are bound only inside this block.
        if (getSupportActionBar() != null) {
            toolbarTitleView = (TextView) findViewById(R.id.toolbarTitle);
            String title = getResources().getString(R.string.history_homepage);
            toolbarTitleView.setText(title);

            syncStatusView = (TextView) findViewById(R.id.syncingDbWithService);

            syncContainer = (LinearLayout) findViewById(R.id.syncingDbWithServiceContainer);
            refreshButton = (ImageButton) findViewById(R.id.refreshDbSync);
            // The default action of the pill is to ask the fragment to sync. showBackupNotActive
            // later replaces this listener.
            syncContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filterFragment.syncDbWithService();
                }
            });
            // Shows the offline state at startup the same way connectionStatusReceiver does, since
            // no broadcast may arrive to set it.
            if (!NetworkCommunicationUtils.isOnline) {
                int remainingRecords = dbDataSource.countAnalysisHistoryRecordToBeSentToDbBackupToMicroservice();
                String errorMessage = getString(R.string.cannot_sync_db_because_offline);
                if (remainingRecords > 0) {
                    errorMessage = errorMessage + " (" + getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, remainingRecords) + ")";
                }
                syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_red);
                refreshButton.setBackgroundResource(R.drawable.ic_refresh_red);
                syncStatusView.setText(errorMessage);
                syncStatusView.setTextColor(getResources().getColor(R.color.red_500));
                boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                if (!ConstantsAndUtils.IS_DEMO) {
                    if (backupEnabled) {
                        refreshButton.setVisibility(View.VISIBLE);
                        syncContainer.setVisibility(View.VISIBLE);
                    } else {
                        showBackupNotActive();
                    }
                }
                if (filterFragment != null) {
                    filterFragment.updateAdapter();
                }
            }
            // Enables the Up arrow, which onOptionsItemSelected handles as android.R.id.home.
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }


    /**
     * Returns true so a menu is displayed, but no items are added to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Mirrors onBackPressed but closes with finish(). While the composer is active, the
            // tap only closes the composer.
            case android.R.id.home:

                if (ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE) {
                    filterFragment.colorSessionComposerClosePressed();
                } else {
                    if (filterFragment != null) {
                        filterFragment.unregisterReceiver();
                    }
                    finish();
                }
                return true;

        }

        // Any other item falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the readings that may have changed while paused. When online, it requests a status
     * update with a GET_BACKUP_STATUS local broadcast. The reply can be received because onStart
     * registers the receivers before onResume runs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
        temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
        if (NetworkCommunicationUtils.isOnline) {
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : --------------------- requesting status update");
            Intent intent = new Intent("GET_BACKUP_STATUS");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // An empty battery value leaves the current text in place.
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            batteryView.setText(ConstantsAndUtils.currentBattery + "%");
        }
        // The offline state is re-applied on each resume, since the connection broadcast may have
        // been sent while this activity was stopped.
        if (!NetworkCommunicationUtils.isOnline) {
            int remainingRecords = dbDataSource.countAnalysisHistoryRecordToBeSentToDbBackupToMicroservice();
            String errorMessage = getString(R.string.cannot_sync_db_because_offline);
            if (remainingRecords > 0) {
                errorMessage = errorMessage + " (" + getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, remainingRecords) + ")";
            }
            syncContainer.setBackgroundResource(R.drawable.rounded_corners_button_red);
            refreshButton.setBackgroundResource(R.drawable.ic_refresh_red);
            syncStatusView.setText(errorMessage);
            syncStatusView.setTextColor(getResources().getColor(R.color.red_500));
            boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
            if (!ConstantsAndUtils.IS_DEMO) {
                if (backupEnabled) {
                    refreshButton.setVisibility(View.VISIBLE);
                    syncContainer.setVisibility(View.VISIBLE);
                } else {
                    showBackupNotActive();
                }
            }
            if (filterFragment != null) {
                filterFragment.updateAdapter();
            }
        }

    }

    /**
     * Registers the five receivers, each on its own action, for the visible period only. onStop
     * removes exactly these. Broadcasts sent while stopped are missed, so the toolbar is then
     * redrawn from the static values.
     */
    @Override
    public void onStart() {

        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(syncUploadReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_UPLOAD"));
        LocalBroadcastManager.getInstance(this).registerReceiver(syncDownloadReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_DOWNLOAD"));
        LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStatusReceiver, new IntentFilter("INTERNET_CONNECTION_STATUS_UPDATE"));

        // Empty readings leave the toolbar text as it is.
        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
            if (toolbar != null) {
                TextView temperatureSensor1View = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
            }
        }
        if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
            if (toolbar != null) {
                TextView temperatureSensor2View = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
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
        // Uses the same icon thresholds and low-battery toast rule as the battery message handler.
        // Here the value comes from the static current reading instead of an intent.
        if (!"".equals(ConstantsAndUtils.currentBattery)) {
            if (toolbar != null) {
                TextView batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
                ImageView batteryIcon = (ImageView) toolbar.findViewById(R.id.batteryIV);
                batteryView.setText(ConstantsAndUtils.currentBattery + "%");
                // The not-available text keeps the existing icon and skips parsing, which would
                // otherwise throw.
                if (getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
                    // No reading to show, so the current icon is kept.
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90) {
                    batteryIcon.setImageResource(R.drawable.ic_battery_100);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60) {
                    batteryIcon.setImageResource(R.drawable.ic_battery_80);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30) {
                    batteryIcon.setImageResource(R.drawable.ic_battery_50);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20) {
                    batteryIcon.setImageResource(R.drawable.ic_battery_20);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                } else {
                    batteryIcon.setImageResource(R.drawable.ic_battery_0);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
                    try {
                        // The comparison uses the static current and previous readings set by the
                        // last battery message. For example, 15 after 17 shows the toast again
                        // each time onStart runs.
                        if (Float.parseFloat(ConstantsAndUtils.currentBattery)
                                < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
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
     * Unregisters the same five receivers registered in onStart, so no receiver touches views
     * while the activity is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncUploadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncDownloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStatusReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStatusReceiver);

        // Dismissal failures are logged so that stopping the activity is not interrupted.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e) {
            SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
        }

    }


    /**
     * Applies a sync state supplied by the caller. containerBorder and buttonColor are drawable
     * resource ids, and textColor is a resolved color value. A buttonColor of -1 hides the refresh
     * button and keeps its background. In demo mode nothing changes.
     */
    public void setSyncingDbWithService(String status, int containerBorder, int textColor, int buttonColor) {
        if (!ConstantsAndUtils.IS_DEMO) {
            syncContainer.setBackgroundResource(containerBorder);
            // With a real button drawable, visibility follows the backup preference. If backup is
            // disabled, showBackupNotActive overwrites the styling applied just above.
            if (buttonColor != -1) {
                refreshButton.setBackgroundResource(buttonColor);
                boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                if (!ConstantsAndUtils.IS_DEMO) {
                    if (backupEnabled) {
                        refreshButton.setVisibility(View.VISIBLE);
                        syncContainer.setVisibility(View.VISIBLE);
                    } else {
                        showBackupNotActive();
                    }
                }
            } else {
                refreshButton.setVisibility(View.GONE);
            }
            syncStatusView.setText(status);
            // Passed directly to setTextColor, so it must be an ARGB color value rather than a
            // color resource id.
            syncStatusView.setTextColor(textColor);
            // Lets the fragment refresh its list after the status change.
            if (filterFragment != null) {
                filterFragment.updateAdapter();
            }
        }
    }
}
