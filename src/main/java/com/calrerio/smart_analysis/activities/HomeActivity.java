/*
 * Main screen of the app: it hosts HomeFragment and the navigation drawer, and turns local
 * broadcasts from the BLE dispatcher, diagnostics and firmware-update (OTA) services into dialogs,
 * toolbar readouts and fragment calls. Startup runs in stages: onCreate builds the dialogs and
 * logs in to Cognito, onResume checks write-settings, location services and runtime permissions,
 * and the grant results lead to checkPermissionsAndSetUpSession and then setUpUserSession.
 * setUpUserSession registers the BLE receivers, enforces the terms and the phone number, and
 * starts the dispatcher service. State is shared through many static fields of ConstantsAndUtils
 * and through local flags such as firstTimeConnected and userAskedToDisconnect. Microservice HTTP
 * calls run on executors or AsyncTasks and post their UI work back to the main thread.
 */
package com.calrerio.smart_analysis.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.smart_analysis.fragments.HomeFragment;
import com.calrerio.smart_analysis.interfaces.CognitoSignInInterface;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.services.BLEDiagnosticsService;
import com.calrerio.smart_analysis.services.BLEDiagnosticsServiceLedsFingerprint;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.services.InternetConnectionMonitorService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.ble.BluetoothDiscoveredDevicesListAdapter;
import com.calrerio.smart_analysis.utils.cognito.Cognito;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;

public class HomeActivity extends AppCompatActivity implements  LocationListener, CognitoSignInInterface {
    private final String TAG = HomeActivity.class.getSimpleName();
    // Navigation drawer variables
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Assigned in onCreate; each drawer menu listener calls closeDrawers on it before opening its
     * screen.
     */
    private DrawerLayout drawerLayout = null;
    /**
     * Extras of the launching intent, read once in onCreate; when their TYPE is DNAP_NOTIF_TYPE
     * the notification is stored and forwarded to NotificationManagerActivity.
     */
    private Bundle extras; // Bundle related to notifications
    /**
     * Built in onCreate with the application context; it backs sessions, users, notifications and
     * the diagnostics reports queued for later upload.
     */
    private MainDbDataSource dataSource; // Database
    /**
     * Loaded in setUpUserSession from the current session row, or built in place in demo mode; the
     * terms, phone number and microservice requests all read it, so it must be set before any of
     * them runs.
     */
    private User user; // Logged in user
    /**
     * Added to R.id.container in onCreate; most receivers call into it without a null check, so
     * they depend on onCreate having run first.
     */
    HomeFragment homeFragment; // Home fragment
    // Toolbar variables
    private Toolbar toolbar;
    /**
     * Looked up from the toolbar in onCreate and refreshed from the static ConstantsAndUtils
     * readings in onResume.
     */
    private TextView temperatureSensor1TV, temperatureSensor2TV; // TextViews for displaying the temperatures
    private TextView batteryTV; // TextView for displaying battery percentage
    /**
     * Shown or hidden from ConstantsAndUtils.isCharging in onCreate, onStart and the
     * BATTERY_CHARGE message.
     */
    private ImageView chargingIV; // ImageView for indicating when the battery is charging
    /**
     * Snackbar anchor used when the user ends the BLE connection.
     */
    private RelativeLayout homePageContainer; // Container used to anchor the snackbar
    // Progress dialogs
    private ProgressDialog checkUpProgressDialog, // Checking warmup, parameters and spectrum dialog
                            scanProgressDialog, // Dialog during research of nearby devices
                            connectingProgressDialog, // Dialog during connection to BLE
                            pleaseWaitProgressDialog, // Generic "Please wait" dialog
                            licensesProgressDialog, // Generic "Please wait" dialog bound to the activity
                            otaProgressDialog; // Dialog displayed while downloading and installing a firmware version
    // Dialogs
    private AlertDialog writeSettingsDialog, // "Please give permission to write settings" dialog
                        locationPermissionHintDialog, // Hint about the location permission
                        bluetoothNotSupportedDialog, // "This device doesn't support Bluetooth" dialog
                        bluetoothNotActivatedDialog, // "Please activate the Bluetooth" dialog
                        locationNotAllowedDialog, // Location use not allowed dialog
                        storageNotAllowedDialog, // "Please allow the app to use storage" dialog
                        bluetoothDisabledDialog, // Bluetooth disabled alert
                        socketCannotBeCreatedDialog, spectrumNotOkDialog, deviceNotAnsweringDialog, turnOffDialog;
    /**
     * Its message is fixed when onCreate builds it, from boardNotFound, which is still false at
     * that point, so the resulting dialog shows the diagnostics-failed text.
     */
    private AlertDialog.Builder socketErrorDialogBuilder;
    // OTA FW update error dialogs
    private AlertDialog otaSocketErrorDialog, otaNetworkNotAvailableDialog, otaTimerExpiredDialog, otaConnectionRemoveDialog,
                        otaBoardErrorDialog; // OTA error reported by the board
    /**
     * Rebuilt by each displayOTAConnectToWiFiNetworkDialog call; continueFirmwareUpdate dismisses
     * whichever instance the field holds at that moment.
     */
    private Dialog otaWifiDialog, // "Make sure that Wi-Fi is connected to <some_network>" dialog
                    termsAndConditionsDialog; // Request user to accept terms and conditions dialog
    /**
     * Non-cancelable and with its OK button hidden, so only code closes it: the
     * cuvette_presence_switch_monitoring handler dismisses it when the cuvette report changes.
     */
    private Dialog wrongCuvettePresenceDialog; // Warning displayed when the cuvette is present while it should not be
    /**
     * Stays null until runBLEDiagnostics assigns it. startDiagnosticsService is reached only after
     * that assignment (directly, or after the cuvette is removed), so the unboxing into
     * checkLedsFingerprintTestAndStartDiagnostics always gets a value.
     */
    private Boolean forceRunDiagnostics = null; // Request to force the diagnostics run
    /**
     * Set by runBLEDiagnostics when it has to wait for the cuvette to be removed; the cuvette
     * handler clears it and starts the diagnostics once the warning dialog is dismissed.
     */
    private boolean diagnosticsPendingCuvetteRemoval = false; // Flag set to true if the diagnostics are waiting for the cuvette to be removed
    /**
     * Sent with each command and compared case-insensitively with
     * MESSAGE_TYPE_DELIVERED_REQUESTOR, so the thermo_control, led_management_off, info and
     * write_parameters replies are handled only when this activity asked for them.
     */
    private String commandRequestor = HomeActivity.class.getSimpleName(); // Requestor used to send commands using the NetworkCommunicationUtils
    /**
     * Opened in onCreate from preference_file_key; it holds the last connected board address,
     * firmware versions, offline-pending uploads and the LED fingerprint flags.
     */
    SharedPreferences sharedPreferences;
    private Context homeContext; // Needed for dialogs management
    private AppCompatActivity homeActivity; // Needed for dialogs management
    /**
     * Set after onRequestPermissionsResult asks the system to turn Bluetooth on; while it is true,
     * onResume does not ask for the BLE and location permissions again.
     */
    private boolean bluetoothEnableRequested = false; // Flag set when the user has been asked to enable the Bluetooth
    /**
     * Set the first time onResume asks for the BLE and location permissions. Nothing in this class
     * clears it, so that request is made at most once per activity instance.
     */
    private boolean permissionsRequested = false; // Prevent multiple permission requests to be displayed
    private Cognito cognito;
    /**
     * Read from the database in onCreate when a session exists; its username and password feed
     * cognito.userLogin and, when that fails as not authorized, the sign-up in onSignInFailure.
     */
    private User signedInUser; // User signed in on Cognito
    private LinearLayout signInMenuLayout, // Sign up/Sign in menu item layout
            settingsMenuLayout, // Settings menu item layout
            unfinishedAnalysisMenuLayout, // Unfinished analysis menu item layout
            sourceMonitorMenuLayout, // Source monitor menu item layout
            spectrumAnalyzerMenuLayout, // Spectrum analyzer menu item layout
            ledsFingerprintMenuLayout, // Leds fingerprint menu item layout
            logoutMenuLayout, // Logout menu item layout
            infoMenuLayout; // Info menu item layout
    /**
     * Gates startUsingBleReceiver so its setup runs once per connection; connectToBluetoothDevice
     * and the disconnection handler set it back to true.
     */
    public boolean firstTimeConnected = true; // Flag indicating if the current connection is the first time to the board
    private Gson gson; // Gson instance used to parse objects into JSON strings
    /**
     * Set when a connection is requested; it becomes connectedBluetoothDevice only when
     * START_USING_BLE confirms the link is usable.
     */
    private BluetoothDevice selectedBluetoothDevice; // Bluetooth device the app is connecting to
    /**
     * Null while disconnected: the disconnection handler and onResume clear it when no BLE device
     * is connected.
     */
    private BluetoothDevice connectedBluetoothDevice; // Currently connected Bluetooth device
    /**
     * Shared by onStart, setUpUserSession and onStop so the four BLE-related receivers are
     * registered once and unregistered only when registered.
     */
    private boolean bleReceiversRegistered = false; // Flag indicating if the BLE broadcast receivers have been already registered
    /**
     * Lets the login receiver, onStart and logout avoid registering or unregistering
     * loginSuccessfulReceiver twice.
     */
    private boolean loginReceiverRegistered = false; // Flag indicating if the login broadcast receiver has been already registered
    private boolean boardNotFound = false; // Flag used to differentiate between a board not found and a diagnostics failure
    private boolean warmUpHasEnded = false; // Flag indicating that the warm up has ended
    /**
     * Set by disconnectFromBLEDevice, turnOffBLEDevice and the logout path; the disconnection
     * handler uses it to choose between the unwanted-disconnection toast and the snackbar, and
     * each new connection clears it.
     */
    private boolean userAskedToDisconnect = false; // Flag used to discriminate between an unwanted disconnection and a disconnection asked by the user
    /**
     * Set together with userAskedToDisconnect when a logout drops the link; the disconnection
     * handler consumes it, skipping the address reset and the snackbar for that one event.
     */
    private boolean userLoggedOutDisconnect = false; // Flag set when the disconnection follows a user logout
    /**
     * -1 means unknown. It is set when a connection is requested or confirmed, and reset to -1 on
     * disconnection and on logout.
     */
    private int positionInTheViewHolderOfTheConnectedDevice = -1; // Position in the list of the connected device
    protected LocationManager locationManager;
    private final int REQUEST_STORAGE_PERMISSIONS = 1; // Request code of the storage permissions
    private final int REQUEST_BLE_AND_LOCATION_PERMISSIONS = 8; // Request code of the BLE and location permissions
    private final int REQUEST_POST_NOTIFICATIONS_PERMISSION = 9; // Request code of the post notifications permission
    /**
     * A set, so repeated discovery broadcasts for one board collapse into a single entry
     * (BluetoothDevice equality compares addresses); it is cleared when a scan starts.
     */
    private HashSet<BluetoothDevice> discoveredDevices = new HashSet<>(); // Discovered BLE devices
    /**
     * Set when the board reports status "A"; the next info reply uses it to read the new versions
     * and write the parameters, then clears it. Statuses -2 and -1 reset it.
     */
    private boolean firmwareDownloadCompleted = false; // Flag indicating if a FW update download has been completed
    private String fwHostVersion, fwWifiVersion, fwBleVersion; // FW updated version: host, Wi-Fi and BLE
    /**
     * Matches the two write_parameters commands (ids 39 and 38) sent after a firmware update; when
     * writtenParameters reaches it, the completion dialog is shown.
     */
    private int parametersToWrite = 2; // Number of board parameters written after a FW update
    private int writtenParameters = 0; // Number of board parameters written so far
    /**
     * Set when the board reports status "F" so a later "E" does not start the post-update version
     * check; the OK button of otaBoardErrorDialog clears it.
     */
    private boolean otaErrorAlreadyHandled = false; // Flag used to avoid to display an error for an already handled problem
    /**
     * Bound to the main looper; executor threads post dialog and session work through it, and the
     * connected-row check is delayed through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by turnOffBLEDevice; while it is true, the thermo_control and led_management_off replies
     * drive the shutdown sequence.
     */
    private boolean turningOffDevice = false; // Flag set while the user is turning off the device

    /**
     * Receiver used to react to the user performing login.
     */
    private BroadcastReceiver loginSuccessfulReceiver = new BroadcastReceiver() {
        // Unregisters itself first, so one login broadcast runs the setup once; logout registers
        // it again for the next login. It then resumes the permission and session checks and
        // refreshes the fragment's greeting.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering receiver of successful login intent
            if( loginReceiverRegistered) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver( loginSuccessfulReceiver);
                loginReceiverRegistered = false;
            }
            // Checking device permissions to start device discovery
            checkPermissionsAndSetUpSession();

            // Errors from the fragment refresh are only printed, so the session setup above is not
            // affected by them.
            if (homeFragment != null){
                try {
                    homeFragment.setWelcomeText();
                    homeFragment.setProfilePictureListener();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Receiver instructing this activity to send the devices serials to the licenses microservice
     */
    private BroadcastReceiver deviceSerialReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The SERIAL extra is only logged; the upload reads the serials from the database and
            // the preferences.
            SmartLog.d( TAG, "TEST_SERIAL received broadcast intent to send serial " + intent.getStringExtra("SERIAL") + " to licenses microservice");
            try {
                ConstantsAndUtils.uploadDevicesSerialsToMicroservice( dataSource, sharedPreferences, context);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Receiver used to react to BLE events: devices discovery, connection, disconnection,
     * new data and firmware update status.
      */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        // All BLE events arrive on the single "BLE_INTENT_FILTER" action; the operation is in the
        // BLE_INTENT_FILTER_ACTION extra. Each test is written as constant.equals(action), so a
        // missing extra matches no branch.
        @Override
        public void onReceive(Context context, Intent intent) {
            // What is the BLE operation that generated the received action?
            String action = intent.getStringExtra( "BLE_INTENT_FILTER_ACTION");
            // A new device has been discovered
            if( "BLE_INTENT_FILTER_NEW_DEVICE_FOUND".equals(action)) {
                // Duplicates are absorbed by the set; the fragment learns about the devices only
                // when the scan completes.
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra( "BLE_INTENT_FILTER_DEVICE");
                discoveredDevices.add( device);
            }
            // Nearby devices discovery started
            else if( "BLE_INTENT_FILTER_SCAN_STARTED".equals(action))
            {
                // Show progress dialog signaling that nearby devices discovery process has begun
                try {
                    // Closing the other progress dialogs first keeps the scan dialog as the only
                    // one on screen.
                    dismissProgressDialog();
                    if( !scanProgressDialog.isShowing()) scanProgressDialog.show();
                } catch( Exception e) {
                    SmartLog.e( TAG, "An error occurred in showing the dialog.");
                }
                // Cleared at scan start, so the completion branch sees only the devices found by
                // this scan.
                discoveredDevices.clear();
            }
            // Nearby devices discovery completed
            else if( "BLE_INTENT_FILTER_SCAN_COMPLETE".equals(action))
            {
                // Informing the fragment about every discovered device
                for( Iterator<BluetoothDevice> ITERATOR = discoveredDevices.iterator(); ITERATOR.hasNext();) {
                    // Each distinct device is handed to the fragment once per completed scan.
                    BluetoothDevice device = ITERATOR.next();
                    SmartLog.d( TAG, "----- Found a bluetooth device. Name : " + device.getName() + " ; address : " + device.getAddress());
                    if( homeFragment != null) homeFragment.discoveredANewBluetoothDevice( device);
                }
                // Nearby devices discovery progress dialog is displayed no more
                try {
                    if( scanProgressDialog.isShowing()) scanProgressDialog.dismiss();
                } catch( Exception e) {
                    SmartLog.e( TAG, "An error occurred in dismissing the dialog.");
                }
                // If the previously connected device has been found, an automatic connection is performed
                String lastConnectedBoardAddress = sharedPreferences.getString( getString( R.string.last_connected_board_answer_shared_pref), "");
                // The stored address defaults to "" and is blanked after a user-requested
                // disconnect. No discovered device has an empty address, so in those cases no
                // automatic connection is tried.
                SmartLog.d( TAG, "lastConnectedBoardAddress = " + lastConnectedBoardAddress);
                boolean connectionAttemptInitiated = false;
                for( Iterator<BluetoothDevice> ITERATOR = discoveredDevices.iterator(); ITERATOR.hasNext();) {
                    BluetoothDevice device = ITERATOR.next();
                    // The first device with the stored address wins; the break keeps to one
                    // connection attempt.
                    if( device.getAddress().equals( lastConnectedBoardAddress)) {
                        try {
                            // A null holder with fromOnReceive true connects at once, without the
                            // confirmation dialog.
                            connectToBluetoothDevice( null, device, true);
                        } catch( Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.connection_to_raspberry_error, Toast.LENGTH_LONG).show();
                        }
                        // Marked even when the connection call throws, so the fragment is not told
                        // the search ended with no attempt.
                        connectionAttemptInitiated = true;
                        break;
                    }
                }
                // No-device and demo modes: the stub's scan ends with the null device connected,
                // since the stub was not yet listening when onCreate connected it
                if( ConstantsAndUtils.NO_DEVICE_MODE || ConstantsAndUtils.IS_DEMO) connectToBluetoothDevice( null, null, true);
                // No automatic connection attempted: informing the fragment
                if( !connectionAttemptInitiated) {
                    // Runs only when no automatic connection started: the fragment checks that a
                    // country is set and ends its search state with false.
                    try {
                        homeFragment.checkCountryIsSet();
                        homeFragment.finishedSearchingDevices( connectionAttemptInitiated);
                    } catch( Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Starting to connect to a device
            else if( "BLE_STARTING_TO_CONNECT_TO_DEVICE_INTENT_FILTER".equals(action)) {
                try {
                    dismissProgressDialog();
                    // Replaces any other progress dialog with the connecting one until
                    // START_USING_BLE or a disconnection dismisses it.
                    if( !connectingProgressDialog.isShowing()) connectingProgressDialog.show();
                } catch( Exception e) {
                    SmartLog.e( TAG, "An error occurred in showing the dialog.");
                }
            }
            // Connected to the device
            else if( "BLE_CONNECTED_TO_DEVICE_INTENT_FILTER".equals(action)) {
                // Cleared on each connection, so a later drop counts as unwanted unless the user
                // asks to disconnect again.
                userAskedToDisconnect = false;
                if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE && !ConstantsAndUtils.IS_DEMO)
                    homeFragment.displayBLEDebugContainerButton();
                // Moving the selected device on top of the list
                if( !ConstantsAndUtils.NO_DEVICE_MODE && !ConstantsAndUtils.IS_DEMO) {
                    // connectToBluetoothDevice usually stores the position already; the lookup
                    // here covers the case where it is still -1.
                    if(positionInTheViewHolderOfTheConnectedDevice == -1) positionInTheViewHolderOfTheConnectedDevice = homeFragment.getPositionInListBasedOnDeviceAddress( selectedBluetoothDevice.getAddress());
                    // Moves the connected board's row to the top of the fragment's list.
                    homeFragment.putRowOnTopOfList( positionInTheViewHolderOfTheConnectedDevice);
                    // Checking the connected device row once the list has been rearranged
                    handler.postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            // Runs 1000 ms later, after the list has been rearranged, so the check
                            // mark lands on the moved row.
                            homeFragment.checkConnectedDeviceRow( selectedBluetoothDevice.getAddress());
                        }
                    }, 1000L);
                }
            }
            // The connection with the board has been lost
            else if( "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(action)) {
                // Resets connection state: the next START_USING_BLE will run the first-time setup
                // again, and the fragment drops its checks, turn-off button and connected status.
                SmartLog.e( TAG, "Disconnected from the device");
                try {
                    dismissProgressDialog();
                } catch( Exception e) {
                    SmartLog.e( TAG, "An error occurred in dismissing the dialog.");
                }
                firstTimeConnected = true;
                // Disconnected from the Smart
                connectedBluetoothDevice = null;
                // -1 forces a fresh position lookup on the next connection.
                positionInTheViewHolderOfTheConnectedDevice = -1;
                homeFragment.hideAllChecksFromDevicesList();
                // Removing turn off button
                homeFragment.setTurnOffVisibility( false);
                // Called before the null-checked call below, so this branch needs the fragment to
                // exist.
                homeFragment.editSmartStatusText( getResources().getString( R.string.not_connected_to_smart));
                if( homeFragment != null) homeFragment.userDisconnectedFromDevice();
                if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE && !ConstantsAndUtils.IS_DEMO)
                    homeFragment.hideBLEDebugContainerButton();
                // Stopping diagnostics service
                if( !ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                    // Only while the diagnostics for this board have not succeeded: the
                    // diagnostics service is stopped and the dispatcher is asked to drop the
                    // commands queued for this requestor.
                    stopService( new Intent( context, BLEDiagnosticsService.class));
                    // Asking the BLE message dispatcher service to clear the messages queue
                    LocalBroadcastManager.getInstance( context).sendBroadcast( new Intent("EMPTY_QUEUE").putExtra("EMPTY_QUEUE_REQUESTOR", commandRequestor));
                }
                // Warning the user about the disconnection from the Smart
                if( !userAskedToDisconnect) {
                    // userAskedToDisconnect is false here, so the drop was not requested.
                    Toast.makeText(getApplicationContext(), R.string.unwanted_disconnection, Toast.LENGTH_LONG).show();
                } else {
                    // userLoggedOutDisconnect is consumed in the else branch, so only the logout's
                    // own disconnection skips this block.
                    if( !userLoggedOutDisconnect) {
                        // A plain user disconnect blanks the stored board address, so the next
                        // scan does not reconnect to it; when the device is being turned off, the
                        // address is kept.
                        if( !turningOffDevice) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString( getString( R.string.last_connected_board_answer_shared_pref), "");
                            editor.commit();
                            turningOffDevice = false;
                        }
                        // Showing the snackbar
                        ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY = false;
                        // The diagnostics flag is reset before the snackbar, so the next
                        // connection runs the diagnostics again.
                        Snackbar snackbar = Snackbar.make( homePageContainer, R.string.bluetooth_disconnected_from_device, Snackbar.LENGTH_SHORT);
                        ((TextView) snackbar.getView().findViewById( R.id.snackbar_text)).setTextColor( Color.WHITE);
                        snackbar.show();
                    } else userLoggedOutDisconnect = false;
                }
            }
            // BLE is disabled
            else if( "ENABLE_BLE".equals(action)) {
                SmartLog.e( TAG, "BLE is disabled. Asking to enable it...");
                // The service reports Bluetooth off; the system enable request's result comes back
                // in onActivityResult under REQUEST_ENABLE_BT.
                ConstantsAndUtils.enableBluetooth( homeActivity);
            }
            // New data received from a characteristic
            else if( "BLE_NEW_DATA_AVAILABLE".equals(action)) {
                // The operation, characteristic type and value are passed on unchanged; parsing
                // them is the fragment's job.
                String operation = intent.getStringExtra( "BLE_NEW_DATA_OPERATION");
                String type = intent.getStringExtra( "BLE_NEW_DATA_TYPE");
                String value = intent.getStringExtra( "BLE_NEW_DATA_VALUE");
                SmartLog.d(TAG, "*-*-*-*-*-* New BLE data available received for characteristic " + type + " : " + value);

                // Deliver received data to the fragment to have it handled
                homeFragment.receivedNewBLEData( operation, type, value);
            }
            // The device has not been found
            else if( "BLE_INTENT_FILTER_DEVICE_NOT_FOUND".equals(action)) {
                // The message is changed through the UI thread because dialog views must be
                // touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanProgressDialog.setMessage( getString( R.string.disconnection_event_occurred));
                    }
                });
            }
            // Change in the firmware update status
            else if( "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS".equals(action)) {
                // The status extra carries the board's report, either a number or a single letter;
                // the progress extra is an estimate made by the app.
                if( intent.hasExtra( "BLE_INTENT_FILTER_OTA_STATUS")) {
                    String status = intent.getStringExtra( "BLE_INTENT_FILTER_OTA_STATUS");
                    SmartLog.d( TAG, "SOCKET: HomeActivity received status = " + status);
                    try {
                        // Numeric statuses: -2 asks for the board's Wi-Fi network, -1 opens the
                        // progress dialog, 0 after a completed download is only logged, and 1 to 9
                        // are tenths of progress. Any other number is ignored.
                        int intStatus = Integer.parseInt( status);
                        // A FW version is available: asking the user to connect to the Wi-Fi network
                        if( intStatus == -2) {
                            // Network name, password and characteristic value are handed to the
                            // Wi-Fi dialog, and continueFirmwareUpdate sends them back to the
                            // service.
                            String id = intent.getStringExtra( "BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME");
                            String pwd = intent.getStringExtra( "BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD");
                            String value = intent.getStringExtra( "BLE_INTENT_FILTER_OTA_WIFI_CHARACTERISTIC_VALUE_STRING");
                            dismissProgressDialog();
                            displayOTAConnectToWiFiNetworkDialog( id, pwd, value);
                            // Resetting FW update flag
                            firmwareDownloadCompleted = false;
                        }
                        else if( intStatus == -1) {
                            // Updating progress dialog message
                            changeOTAProgressDialogMessage( getString( R.string.please_wait_ota_update_available));
                            displayOTADialog();
                            // Resetting FW update flag
                            firmwareDownloadCompleted = false;
                        }
                        else if( intStatus == 0 && firmwareDownloadCompleted) {
                            SmartLog.d( TAG, "SOCKET: update complete");
                        }
                        // Progress of the update, in tenths
                        else if( intStatus > 0 && intStatus <= 9) {
                            // The status is divided by 10 and formatted as a percentage in the
                            // device locale: status "4" becomes 0.4, shown as "40%".
                            String per = NumberFormat.getPercentInstance( getResources().getConfiguration().locale).format(Float.parseFloat(status) / 10.0F);
                            changeOTAProgressDialogMessage( getString( R.string.please_wait_ota_update_available_perc, per));
                        }
                    } catch( NumberFormatException nfe) {
                        // Received status is not an integer. Statuses defined using chars
                        try {
                            SmartLog.d( TAG, "SOCKET: in NumberFormatException because status = " + status);
                            // Letter statuses: A download done, B installing, E update ended, F
                            // board error. A null status fails parseInt and then the switch itself
                            // throws, which lands in the generic error handler below.
                            switch( status) {
                                case "A": // Download successful
                                    changeOTAProgressDialogMessage(getString(R.string.please_wait_ota_update_available_download_successful));
                                    // This flag tells the later info reply that it belongs to a
                                    // completed update.
                                    firmwareDownloadCompleted = true;
                                    break;
                                case "B": // Installing
                                    changeOTAProgressDialogMessage(getString(R.string.please_wait_ota_update_available_installing));
                                    break;
                                case "E": // Update ended
                                    // Skipped after an "F" report, so a failed update does not go
                                    // on to the version check.
                                    if( !otaErrorAlreadyHandled) {
                                        // Reading board FW versions
                                        SmartLog.d( TAG, "SOCKET: HomeActivity reading updated firmwares versions...");
                                        changeOTAProgressDialogMessage( getString( R.string.ota_install_checking_firmware_version));
                                        // The info reply is handled in messageDeliveredReceiver,
                                        // which stores the versions and writes the two board
                                        // parameters.
                                        NetworkCommunicationUtils.sendCommand(homeActivity, "info", null, null, commandRequestor);
                                        // Cleared so the timer and socket error handlers in
                                        // firmwareUpdateErrorReceiver ignore later reports for
                                        // this update.
                                        NetworkCommunicationUtils.firmwareUpdateInProcess = false;
                                        // Closing Wi-Fi socket
                                        NetworkCommunicationUtils.closeSocket();
                                    }
                                    break;
                                case "F": // Ota error
                                    // Set before the dialog, so an "E" arriving afterwards is
                                    // ignored until the user presses OK.
                                    otaErrorAlreadyHandled = true;
                                    dismissProgressDialog();
                                    SmartLog.e( TAG, "SOCKET - R.string.ota_error 3");
                                    try {
                                        otaBoardErrorDialog.show();
                                    } catch (Exception e) {
                                        SmartLog.d(TAG, "An error occurred in displaying the dialog: " + e.getMessage());
                                    }
                                    // Closing Wi-Fi socket
                                    NetworkCommunicationUtils.closeSocket();
                                    break;
                            }
                        } catch( Exception exception) {
                            // Any failure while handling a letter status shows a generic OTA
                            // error; its OK button restores the check-up progress and asks the
                            // diagnostics to resume.
                            exception.printStackTrace();
                            dismissProgressDialog();
                            SmartLog.e(TAG, "SOCKET - R.string.ota_error 4");
                            AlertDialog dialog = new AlertDialog.Builder( homeActivity)
                                    .setTitle( getResources().getString( R.string.analysis_back_title))
                                    .setMessage( getResources().getString( R.string.ota_error))
                                    .setPositiveButton( getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            initialDisplayProgressDialog();
                                            changeProgressDialogMessage(getString(R.string.device_check_up_connected));
                                            homeFragment.editSmartStatusText(getResources().getString(R.string.connected_to_smart));
                                            // Asking the diagnostics service to resume the operations
                                            Intent intent = new Intent("CONTINUE_DIAGNOSTICS_AFTER_OTA_ERROR");
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                        }
                                    })
                                    .create();
                            try {
                                dialog.show();
                            } catch( Exception ie) {
                                SmartLog.d( TAG, "An error occurred in displaying the dialog: " + ie.getMessage());
                            }
                            // Closing Wi-Fi socket
                            NetworkCommunicationUtils.closeSocket();
                        }
                    }
                } else if( intent.hasExtra( "BLE_INTENT_FILTER_OTA_PROGRESS")) {
                    // Defaults to 0 when the extra cannot be read as an int; the value is shown
                    // with a "%" suffix.
                    int percentage = intent.getIntExtra( "BLE_INTENT_FILTER_OTA_PROGRESS", 0);
                    SmartLog.d( TAG, "SOCKET: esteemed status (not received by the board) = " + percentage);
                    changeOTAProgressDialogMessage(getString(R.string.please_wait_ota_update_available_perc, percentage + "%"));
                }
            }
        }
    };
    /**
     * Receiver notifying errors occurred during the firmware update
     */
    private BroadcastReceiver firmwareUpdateErrorReceiver = new BroadcastReceiver() {
        // ERROR_TYPE must be present: switching on a null String throws. Each branch shows one
        // error dialog and closes the update state.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Getting error type from the received intent extra
            String errorType = intent.getStringExtra( "ERROR_TYPE");
            switch (errorType) {
                case "401": // Network not available
                    // The five OTA error dialogs are mutually exclusive: a new one appears only
                    // when none of them is showing, so a burst of errors produces one dialog.
                    if( !otaSocketErrorDialog.isShowing() && !otaNetworkNotAvailableDialog.isShowing() && !otaTimerExpiredDialog.isShowing() && !otaConnectionRemoveDialog.isShowing()
                            && !otaBoardErrorDialog.isShowing()) {
                        // The SSID from the intent is inserted into the message; onCreate gives
                        // this dialog no message of its own.
                        String name = intent.getStringExtra( "BLE_INTENT_FILTER_WIFI_SSID");
                        otaNetworkNotAvailableDialog.setMessage( getResources().getString( R.string.ota_error_network_not_available, name));
                        SmartLog.e( TAG, "SOCKET - R.string.ota_error 6");
                        try {
                            otaNetworkNotAvailableDialog.show();
                        } catch (Exception e) {
                            SmartLog.d(TAG, "An error occurred in displaying the dialog: " + e.getMessage());
                        }
                        // Closing Wi-Fi socket
                        NetworkCommunicationUtils.closeSocket();
                        // Resetting FW update flag
                        NetworkCommunicationUtils.firmwareUpdateInProcess = false;
                    }
                    break;
                case "402":
                    if( !otaSocketErrorDialog.isShowing() && !otaNetworkNotAvailableDialog.isShowing() && !otaTimerExpiredDialog.isShowing() && !otaConnectionRemoveDialog.isShowing()
                            && !otaBoardErrorDialog.isShowing()) {
                        intent.getStringExtra( "BLE_INTENT_FILTER_WIFI_SSID");
                        // In this branch only the update flag is cleared; the socket close call is
                        // not made here.
                        otaConnectionRemoveDialog.setMessage( getString( R.string.ota_error_connection_remove));
                        SmartLog.e( TAG, "SOCKET - R.string.ota_error 2");
                        try {
                            otaConnectionRemoveDialog.show();
                        } catch (Exception e) {
                            SmartLog.d(TAG, "An error occurred in displaying the dialog: " + e.getMessage());
                        }
                        // Resetting FW update flag
                        NetworkCommunicationUtils.firmwareUpdateInProcess = false;
                    }
                    break;
                case "BOARD_REQUEST_TIMER_EXPIRED":
                    // Timer expiry counts only during an update; the progress dialogs are
                    // dismissed even when another error dialog is already visible.
                    if( NetworkCommunicationUtils.firmwareUpdateInProcess) {
                        dismissProgressDialog();
                        if( !otaSocketErrorDialog.isShowing() && !otaNetworkNotAvailableDialog.isShowing() && !otaTimerExpiredDialog.isShowing()
                                && !otaConnectionRemoveDialog.isShowing() && !otaBoardErrorDialog.isShowing()) {
                            SmartLog.e( TAG, "SOCKET - R.string.ota_error 1");
                            try {
                                otaTimerExpiredDialog.show();
                            } catch (Exception e) {
                                SmartLog.d(TAG, "An error occurred in displaying the dialog: " + e.getMessage());
                            }
                            // Closing Wi-Fi socket
                            NetworkCommunicationUtils.closeSocket();
                            // Resetting FW update flag
                            NetworkCommunicationUtils.firmwareUpdateInProcess = false;
                        }
                    }
                    break;
                case "SOCKET_ERROR_TYPE": // Socket cannot be created
                    // Outside an update, socket errors are ignored here.
                    if( NetworkCommunicationUtils.firmwareUpdateInProcess) {
                        if( !otaSocketErrorDialog.isShowing() && !otaNetworkNotAvailableDialog.isShowing() && !otaTimerExpiredDialog.isShowing()
                                && !otaConnectionRemoveDialog.isShowing() && !otaBoardErrorDialog.isShowing()) {
                            SmartLog.e( TAG, "SOCKET - R.string.ota_error 5");
                            try {
                                otaSocketErrorDialog.show();
                            } catch (Exception e) {
                                SmartLog.d(TAG, "An error occurred in displaying the dialog: " + e.getMessage());
                            }
                            // Closing Wi-Fi socket
                            NetworkCommunicationUtils.closeSocket();
                            // Resetting FW update flag
                            NetworkCommunicationUtils.firmwareUpdateInProcess = false;
                        }
                    }
                    break;
                case "SOCKET_ERROR_TIMEOUT": // Socket timeout
                    // Handled like a socket creation failure, with the same dialog.
                    if( NetworkCommunicationUtils.firmwareUpdateInProcess) {
                        if( !otaSocketErrorDialog.isShowing() && !otaNetworkNotAvailableDialog.isShowing() && !otaTimerExpiredDialog.isShowing()
                                && !otaConnectionRemoveDialog.isShowing() && !otaBoardErrorDialog.isShowing()) {
                            SmartLog.e( TAG, "SOCKET - R.string.ota_error 7");
                            try {
                                otaSocketErrorDialog.show();
                            } catch (Exception e) {
                                SmartLog.d(TAG, "An error occurred in displaying the dialog: " + e.getMessage());
                            }
                            // Closing Wi-Fi socket
                            NetworkCommunicationUtils.closeSocket();
                            // Resetting FW update flag
                            NetworkCommunicationUtils.firmwareUpdateInProcess = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Receiver notifying that the BLE connection can be used
     */
    private BroadcastReceiver startUsingBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent) {
            // Runs once per connection: firstTimeConnected is cleared at once and set again only
            // by a new connection request or a disconnection.
            if( firstTimeConnected) {
                SmartLog.e( TAG, "positionInTheViewHolderOfTheConnectedDevice = " + positionInTheViewHolderOfTheConnectedDevice);
                firstTimeConnected = false;
                // Removing previous BLE messages
                homeFragment.clearBLEMessagesList();
                // Storing the connected BLE device
                connectedBluetoothDevice = selectedBluetoothDevice;
                try {
                    dismissProgressDialog();
                } catch( Exception e) {
                    SmartLog.e( TAG, "An error occurred in dismissing the dialog.");
                }
                if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE && !ConstantsAndUtils.IS_DEMO)
                    homeFragment.displayBLEDebugContainerButton();
                // Storing last BLE device the phone was successfully connected to, used for automatic reconnection
                if( !ConstantsAndUtils.NO_DEVICE_MODE && !ConstantsAndUtils.IS_DEMO) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString( getString( R.string.last_connected_board_answer_shared_pref), connectedBluetoothDevice.getAddress());
                    editor.commit();
                }
                // Skipping diagnostics loads default dark values and LED settings, and records the
                // current time, temperatures and battery as the dark acquisition snapshot.
                if(ConstantsAndUtils.SKIP_DIAGNOSTICS || ConstantsAndUtils.NO_DEVICE_MODE || ConstantsAndUtils.IS_DEMO) {
                    // Diagnostics skipped: default dark values, LEDs and current acquisition data are set
                    SmartLog.d( TAG, "Skipping diagnostics");
                    ConstantsAndUtils.darkValues = ConstantsAndUtils.defaultDarkValues;
                    ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON = ConstantsAndUtils.DEFAULT_TURN_ONLY_SPECIFICS_LEDS_ON;
                    ConstantsAndUtils.darkAcquisitionTimestamp = System.currentTimeMillis();
                    ConstantsAndUtils.darkAcquisitionTemperature1 = ConstantsAndUtils.currentTemperatureSensor1;
                    ConstantsAndUtils.darkAcquisitionTemperature2 = ConstantsAndUtils.currentTemperatureSensor2;
                    ConstantsAndUtils.darkAcquisitionBattery = ConstantsAndUtils.currentBattery;
                    SmartLog.d( TAG, "TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " + ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);
                    homeFragment.resetMillisUntilWarmUpFinishedAfterReconnectionWithPreviouslyCompletedDiagnostics();
                    try {
                        dismissProgressDialog();
                    } catch( Exception e) {
                        SmartLog.e( TAG, "An error occurred in dismissing the dialog.");
                    }
                } else {
                    // The static flag is per process, so after a reconnection to a board whose
                    // diagnostics already succeeded they are not repeated.
                    if( !ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                        SmartLog.d(TAG, "Starting diagnostics...");
                        runBLEDiagnostics( false);
                    }
                    else {
                        SmartLog.d( TAG, "Diagnostics already performed");
                        // Reconnecting after completed diagnostics resets the fragment's warm-up
                        // countdown.
                        homeFragment.resetMillisUntilWarmUpFinishedAfterReconnectionWithPreviouslyCompletedDiagnostics();
                        try {
                            dismissProgressDialog();
                        } catch( Exception e) {
                            SmartLog.e( TAG, "An error occurred in dismissing the dialog.");
                        }
                    }
                }
            }
        }
    };
    /**
     * Receiver of the messages delivered by the Smart
     */
    private BroadcastReceiver messageDeliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The item selects the branch; a null item would throw at the first equalsIgnoreCase.
            String item = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (item.equalsIgnoreCase("cuvette_presence_switch_monitoring")) {
                // A present cuvette ("1") during warm-up (countdown above 0) raises the warning.
                // Any other report while the warning is showing dismisses it and starts the
                // diagnostics that were waiting for the removal.
                if("1".equals(intent.getStringExtra("cuvette_presence_switch")) && homeFragment.getMillisUntilWarmUpFinished() > 0L){
                    wrongCuvettePresenceDialog.show();
                } else if (wrongCuvettePresenceDialog.isShowing()) {
                    wrongCuvettePresenceDialog.dismiss();
                    // Diagnostics were waiting for the cuvette to be removed
                    if( diagnosticsPendingCuvetteRemoval) {
                        diagnosticsPendingCuvetteRemoval = false;
                        startDiagnosticsService();
                    }
                }
            }

            else if ( item.equalsIgnoreCase("thermo_control" ) && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase( commandRequestor)) {
                // Second step of the turn-off: once the thermostat has been switched off, the
                // last-answer state is reset and an LED-off command is sent for each index from 0
                // to LEDS_NUMBER - 1.
                if( turningOffDevice ) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("RESET_LAST_ANSWER_TO_COMMAND"));
                    // Turning the leds off
                    for( int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; ++i) {
                        HashMap<String, String> map = new HashMap<>();
                        // Indices are sent as strings; with LEDS_NUMBER 3 the ids sent are "0",
                        // "1" and "2".
                        map.put( "parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(context, "led_management_off", map, null, commandRequestor);
                    }
                }
            }
            else if ( item.equalsIgnoreCase("led_management_off" ) && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase( commandRequestor)) {
                // Third step: an LED-off reply disconnects the board and asks the user to switch
                // it off. displayTurnOffDialog checks isShowing, so replies for several LEDs still
                // leave one dialog.
                if( turningOffDevice ) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("RESET_LAST_ANSWER_TO_COMMAND"));
                    SmartLog.d( TAG, "Leds turned off. Disconnecting from the Smart device and asking the user to turn if off...");
                    // Disconnecting from the Smart so as to let the user turn if off
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BLE_USER_ASKED_TO_DISCONNECT_INTENT_FILTER"));
                    dismissProgressDialog();
                    displayTurnOffDialog();
                }
            }
            else if (item.equalsIgnoreCase("thermo_monitor")){
                intent.getStringExtra( "content");
                // Readings are stored in the static fields, so other screens and the later
                // restores in onStart and onResume see them.
                String thermostatationTemperature = intent.getStringExtra( "temperature1");
                String cuvetteTemperature = intent.getStringExtra( "temperature2");
                ConstantsAndUtils.currentTemperatureSensor1 = thermostatationTemperature;
                ConstantsAndUtils.currentTemperatureSensor2 = cuvetteTemperature;
                // Displaying the temperatures in the toolbar
                if( toolbar != null) {
                    TextView temperatureSensor1View = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureSensor1View.setText( thermostatationTemperature);
                    TextView tv = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    tv.setText(cuvetteTemperature);
                    // The cuvette sensor and its separator are made visible only in debug builds
                    // outside demo modes.
                    if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE && !ConstantsAndUtils.IS_DEMO) {
                        TextView tvSeparator = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        tvSeparator.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                // Storing temperature reports for the diagnostics server
                if (homeFragment.getMillisUntilWarmUpFinished() == 0L && ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND && ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                    // Work runs off the main thread; the task only stores the events, and sending
                    // them is left for when a connection is available.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }
                        @Override
                        protected Void doInBackground( Void... voids) {
                            try {
                                // A reading is queued when it differs from the last queued one by
                                // more than the minimum. With a minimum of 0.5, last "20.0" and
                                // current "20.6" give 0.6 and are queued; a difference of exactly
                                // 0.5 is not. A reading or last value that does not parse aborts
                                // the task through the catch.
                                String jsonTemperatureEvent;
                                // Is the temperature different from last sent value for more than the minimum difference?
                                if( !"".equals( ConstantsAndUtils.currentTemperatureSensor1)
                                        && !getString( R.string.temperature_not_available).equals( ConstantsAndUtils.currentTemperatureSensor1)
                                        && Float.compare( Math.abs( Float.parseFloat( ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat( ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                    jsonTemperatureEvent = ConstantsAndUtils.createDiagnosticsTemperature1Json( homeContext);
                                    // Saving the event in the database to be uploaded whenever an internet connection is available
                                    dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase( jsonTemperatureEvent, ConstantsAndUtils.TEMPERATURE1);
                                    // The baseline moves only when something is queued, so slow
                                    // drifts still add up and eventually cross the threshold.
                                    ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
                                }
                                if( !"".equals( ConstantsAndUtils.currentTemperatureSensor2)
                                        && !getString( R.string.temperature_not_available).equals( ConstantsAndUtils.currentTemperatureSensor2)
                                        && Float.compare( Math.abs( Float.parseFloat( ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat( ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                                    // Same rule for the cuvette sensor, with its own baseline.
                                    jsonTemperatureEvent = ConstantsAndUtils.createDiagnosticsTemperature2Json( homeContext);
                                    // Saving the event in the database to be uploaded whenever an internet connection is available
                                    dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase( jsonTemperatureEvent, ConstantsAndUtils.TEMPERATURE2);
                                    ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
                                }
                            } catch( Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute( Void aVoid) {
                        }
                    }.execute();
                }

            }
            else if (item.equalsIgnoreCase("BATTERY_CHARGE")){
                if( toolbar != null) {
                    // The flag is updated elsewhere; this message only refreshes the icon.
                    if (ConstantsAndUtils.isCharging){
                        chargingIV.setVisibility( View.VISIBLE);
                    } else {
                        chargingIV.setVisibility( View.GONE);
                    }
                }
            }
            else if (item.equalsIgnoreCase("device_monitor")){
                intent.getStringExtra( "content");
                // The battery extra holds the percentage; when it is missing, the not-available
                // text is stored instead, and the previous value is kept for the low-battery
                // comparison.
                String device = intent.getStringExtra( "battery");
                if( device != null) {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = device;
                } else {
                    ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
                    ConstantsAndUtils.currentBattery = getString( R.string.temperature_not_available);
                }
                // Displaying the battery percentage in the toolbar
                if( toolbar != null) {
                    TextView batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIV = (ImageView) toolbar.findViewById(R.id.batteryIV);
                    // An empty string leaves the text as it was; only null switches to the
                    // not-available text.
                    if( device != null) {
                        if( !"".equals( device)) {
                            batteryView.setText(device + "%");
                        }
                    } else {
                        batteryView.setText(getString( R.string.temperature_not_available));
                    }
                    // The battery icon is updated only when a percentage has been received
                    if( device != null && !"".equals( device)) {
                        // Icon thresholds: 90 and up full, 60 and up 80, 30 and up 50, 20 and up
                        // 20, below 20 empty. For example 75 shows the 80 icon and 25 the 20 icon.
                        // The choice is saved so onCreate can restore it.
                        if (Float.parseFloat(device) >= 90.0F) {
                            batteryIV.setImageResource(R.drawable.ic_battery_100);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                        } else if (Float.parseFloat(device) >= 60.0F) {
                            batteryIV.setImageResource(R.drawable.ic_battery_80);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                        } else if  (Float.parseFloat(device) >= 30.0F) {
                            batteryIV.setImageResource(R.drawable.ic_battery_50);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                        } else if  (Float.parseFloat(device) >= 20.0F) {
                            batteryIV.setImageResource(R.drawable.ic_battery_20);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                        } else {
                            batteryIV.setImageResource(R.drawable.ic_battery_0);
                            ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;

                            try {
                                // Warns only when the level fell: previous "15", current "14"
                                // shows the toast; a rise from 14 to 15 while charging does not.
                                if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                                    Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                SmartLog.e( TAG, "An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }
                // Storing battery reports for the diagnostics server
                if (homeFragment.getMillisUntilWarmUpFinished() == 0L && ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND && ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                    // Battery reports use the same three conditions as the temperature reports.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // With last "80" and current "74" the difference is 6; it is
                                // queued only if 6 is strictly greater than the minimum
                                // percentage, and then "74" becomes the new baseline.
                                String json = ConstantsAndUtils.createDiagnosticsBatteryJson( homeContext, ConstantsAndUtils.currentBattery);
                                float newBatteryF = Float.parseFloat( ConstantsAndUtils.currentBattery);
                                float batteryF = Math.abs( Float.parseFloat( ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer) - newBatteryF);
                                ConstantsAndUtils.logBatteryForTesting( "Comparing current battery = " + newBatteryF + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                                if( Float.compare( batteryF, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
                                    ConstantsAndUtils.logBatteryForTesting( "Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + json);
                                    // Saving the event in the database to be uploaded whenever an internet connection is available
                                    dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase( json, ConstantsAndUtils.BATTERY);
                                    ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                                } else {
                                    ConstantsAndUtils.logBatteryForTesting( "Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");
                                }
                            } catch( Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                        }
                    }.execute();
                }

            }
            else if (item.equalsIgnoreCase("MESSAGE_TYPE_ERROR")){
                // Errors are not handled here
            }
            else if (item.equalsIgnoreCase("COMMUNICATION_ERROR")){
                // Communication errors are not handled here
            }
            else if (item.equalsIgnoreCase("info")){
                // Info replies matter here only when this activity sent the command and a firmware
                // download has just completed.
                if( intent.getStringExtra( "MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase( commandRequestor)) {
                    if( firmwareDownloadCompleted) {
                        // Firmware versions installed on the board
                        fwHostVersion = intent.getStringExtra( "fw_host");
                        fwWifiVersion = intent.getStringExtra( "fw_wifi");
                        fwBleVersion = intent.getStringExtra( "fw_ble");
                        SmartLog.d( TAG, "SOCKET - HomeActivity read updated firmwares versions: host = " + fwHostVersion + ", Wi-Fi = " + fwWifiVersion + ", BLE = " + fwBleVersion);
                        // Cleared right away, so later info replies do not repeat the parameter
                        // writes.
                        firmwareDownloadCompleted = false;
                        SmartLog.d( TAG, "SOCKET - HomeActivity is updating the board parameters FW version to " + NetworkCommunicationUtils.firmwareUpdateInProcessVersion + " and min compatible app version to " + NetworkCommunicationUtils.firmwareUpdateInProcessMinCompatibleAppVersion);
                        // Storing installed FW version and minimum compatible app version
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString( getString( R.string.current_installed_fw_version_shared_pref), NetworkCommunicationUtils.firmwareUpdateInProcessVersion);
                        editor.putString( getString( R.string.min_app_version_to_interact_with_the_firmware_shared_pref), NetworkCommunicationUtils.firmwareUpdateInProcessMinCompatibleAppVersion);
                        editor.apply();
                        // Writing the board parameters
                        HashMap<String, String> map = new HashMap<>();
                        // Two write_parameters commands, ids 39 and 38, each with its own map; the
                        // write_parameters branch counts their replies against parametersToWrite.
                        map.put( "parameter_id", "39");
                        NetworkCommunicationUtils.sendCommand( context, "write_parameters", map, null, commandRequestor);
                        map = new HashMap<>();
                        map.put( "parameter_id", "38");
                        NetworkCommunicationUtils.sendCommand( context, "write_parameters", map, null, commandRequestor);
                    }
                }
            }
            else if (item.equalsIgnoreCase("write_parameters")){
                if( intent.getStringExtra( "MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase( commandRequestor)) {
                    // The pre-increment counts this reply: the second reply makes 2 equal
                    // parametersToWrite, resets the counter to 0 for the next update and shows the
                    // completion dialog.
                    if( ++writtenParameters == parametersToWrite) {
                        writtenParameters = 0;
                        dismissProgressDialog();
                        // Displaying update completed dialog
                        new AlertDialog.Builder( homeActivity)
                                .setTitle( getResources().getString( R.string.analysis_back_title))
                                .setMessage( getResources().getString( R.string.ota_complete, fwHostVersion, fwWifiVersion, fwBleVersion))
                                .setPositiveButton( getResources().getString( R.string.dialog_ok), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The versions are blanked after the dialog, then status
                                        // 11 is broadcast to STATUS_UPDATE_INTENT_FILTER
                                        // listeners.
                                        fwHostVersion = "";
                                        fwWifiVersion = "";
                                        fwBleVersion = "";

                                        LocalBroadcastManager.getInstance( context).sendBroadcast( new Intent( "STATUS_UPDATE_INTENT_FILTER").putExtra("status", 11));

                                    }

                                })
                                .create()
                                .show();
                    }
                }
            }
        }
    };

    @Override
    protected void attachBaseContext( Context newBase) {
        // ViewPump wraps the base context so every view inflated by this activity goes through its
        // interceptors.
        super.attachBaseContext( ViewPumpContextWrapper.wrap( newBase));
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        // Demo builds load the predefined experiments with ids 2 to 5 through a separate data
        // source; a failure is only printed and startup continues.
        if (ConstantsAndUtils.IS_DEMO) {
            MainDbDataSource demoDataSource = new MainDbDataSource( this);
            try{
                demoDataSource.loadPredefinedExperiments( 2L);
                demoDataSource.loadPredefinedExperiments( 3L);
                demoDataSource.loadPredefinedExperiments( 4L);
                demoDataSource.loadPredefinedExperiments( 5L);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Built before setContentView because it uses its own layout; later code only shows or
        // dismisses it.
        wrongCuvettePresenceDialog = new Dialog(this);
        wrongCuvettePresenceDialog.setContentView(R.layout.wrong_cuvette_presence);
        wrongCuvettePresenceDialog.setCancelable(false);
        TextView textView = (TextView) wrongCuvettePresenceDialog.findViewById(R.id.wrong_cuvette_presence_text);
        textView.setText(R.string.remove_cuvette_as_requested);
        Button okButton = (Button) wrongCuvettePresenceDialog.findViewById( R.id.okButton);
        okButton.setVisibility( View.GONE);
        // Creating the battery log file
        if (ConstantsAndUtils.LOG_BATTERY && "".equals(ConstantsAndUtils.LOG_BATTERY_FILE_NAME)) {
            File directoryFile = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
            if (!directoryFile.exists()) {
                directoryFile.mkdirs();
            }
            directoryFile = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + "battery_logs/");
            if (!directoryFile.exists()) {
                directoryFile.mkdirs();
            }
            long timestamp = System.currentTimeMillis();
            ConstantsAndUtils.LOG_BATTERY_FILE_NAME = timestamp + ".txt";
            File file = new File(directoryFile, timestamp + ".txt");
            // A file with the same name is replaced by an empty new one.
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.homepage_activity);
        // Showing the activity over the lock screen and turning the screen on
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        extras = getIntent().getExtras();
        sharedPreferences = getSharedPreferences( getString( R.string.preference_file_key), Context.MODE_PRIVATE);
        gson = new Gson();
        homePageContainer = (RelativeLayout) findViewById( R.id.homePageContainer);
        homeContext = this;
        homeActivity = this;
        signInMenuLayout = (LinearLayout) findViewById(R.id.menuSignUpSignInLayout);
        settingsMenuLayout = ((LinearLayout) findViewById(R.id.menuSettingsLayout));
        unfinishedAnalysisMenuLayout = ((LinearLayout) findViewById(R.id.menuUnfinishedSettingsLayout));
        sourceMonitorMenuLayout = ((LinearLayout) findViewById(R.id.menuSourceMonitorLayout));
        spectrumAnalyzerMenuLayout = ((LinearLayout) findViewById(R.id.menuSpectrumAnalyzerLayout));
        ledsFingerprintMenuLayout = ((LinearLayout) findViewById(R.id.menuLedsFingerprintLayout));
        logoutMenuLayout = ((LinearLayout) findViewById(R.id.menuLogoutLayout));
        infoMenuLayout = ((LinearLayout) findViewById(R.id.menuInfoLayout));
        // Its message and behavior are set when it is shown, in initialDisplayProgressDialog.
        checkUpProgressDialog = new ProgressDialog( this, R.style.Theme_CustomProgressDialog);
        // Indeterminate and non-cancelable: the scan-complete branch or dismissProgressDialog
        // closes it.
        scanProgressDialog = new ProgressDialog( this, R.style.Theme_CustomProgressDialog);
        scanProgressDialog.setMessage( getString( R.string.searching_for_nearby_bluetooth_devices));
        scanProgressDialog.setIndeterminate( true);
        scanProgressDialog.setCancelable( false);
        connectingProgressDialog = new ProgressDialog( this, R.style.Theme_CustomProgressDialog);
        connectingProgressDialog.setMessage( getString( R.string.bluetooth_connecting_to_device));
        connectingProgressDialog.setIndeterminate( true);
        connectingProgressDialog.setCancelable( false);
        socketErrorDialogBuilder = new AlertDialog.Builder( this);
        socketErrorDialogBuilder.setMessage( boardNotFound ? R.string.board_not_found : R.string.diagnostics_failed)
            .setPositiveButton( R.string.dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Nothing to do
            }
        });
        socketCannotBeCreatedDialog = socketErrorDialogBuilder.create();
        AlertDialog.Builder alertDialogBuilderLocation =  new AlertDialog.Builder( this);
        // OK opens the system location settings; No cancels and closes the activity, since the
        // scan depends on location services.
        alertDialogBuilderLocation.setMessage( R.string.access_location_permission_hint)
                .setCancelable( false)
                .setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( final DialogInterface dialog, int which) {
                        startActivity( new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton( R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        locationPermissionHintDialog = alertDialogBuilderLocation.create();
        AlertDialog.Builder alertDialogBuilderBLENotSupported =  new AlertDialog.Builder( this);
        // Shown after the BLE permission grant when the check reports no Bluetooth support, except
        // in demo builds.
        alertDialogBuilderBLENotSupported.setMessage( R.string.bluetooth_not_supported)
                .setCancelable( false)
                .setNegativeButton( R.string.dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        bluetoothNotSupportedDialog = alertDialogBuilderBLENotSupported.create();
        AlertDialog.Builder alertDialogBuilderBLENotActivated =  new AlertDialog.Builder( this);
        alertDialogBuilderBLENotActivated.setMessage( R.string.bluetooth_not_activated)
                .setCancelable( false)
                .setNegativeButton( R.string.dialog_close,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( final DialogInterface dialog, final int id) {
                            dialog.cancel();
                    }
                });
        bluetoothNotActivatedDialog = alertDialogBuilderBLENotActivated.create();
        AlertDialog.Builder alertDialogBuilderLocationNotAllowed =  new AlertDialog.Builder( this);
        // Closes the activity, because without the location permission no BLE scan can run.
        alertDialogBuilderLocationNotAllowed.setMessage( R.string.location_use_not_allowed)
                .setCancelable( false)
                .setNegativeButton( R.string.dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        locationNotAllowedDialog = alertDialogBuilderLocationNotAllowed.create();
        AlertDialog.Builder alertDialogBuilderBLENotEnabled =  new AlertDialog.Builder( this);
        alertDialogBuilderBLENotEnabled.setMessage( R.string.bluetooth_disabled_alert)
                .setPositiveButton( R.string.dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( final DialogInterface dialog, final int id) {
                        //Nothing to do
                    }
                });
        bluetoothDisabledDialog = alertDialogBuilderBLENotEnabled.create();
        // Spectrum is not OK, diagnostics stopped.
        AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder( this);
        alertDialogBuilder.setMessage( R.string.spectrum_not_ok_diagnostics)
                .setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                    }
                });
        spectrumNotOkDialog = alertDialogBuilder.create();
        AlertDialog.Builder alertDialogBuilderStorageNotAllowed =  new AlertDialog.Builder( this);
        // Closes the activity when the storage permissions are denied.
        alertDialogBuilderStorageNotAllowed.setMessage( R.string.storage_use_not_allowed)
                .setCancelable( false)
                .setNegativeButton( R.string.dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            finish();
                    }
                });
        AlertDialog.Builder alertDialogBuilderDevice =  new AlertDialog.Builder( this);
        alertDialogBuilderDevice.setMessage( R.string.device_stopped_answering_diagnostics)
                .setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        //Nothing to do
                    }
                });
        deviceNotAnsweringDialog = alertDialogBuilderDevice.create();
        AlertDialog.Builder alertDialogBuilderTurnOffDevice =  new AlertDialog.Builder( this);
        alertDialogBuilderTurnOffDevice.setMessage( R.string.turn_off_device)
                .setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        //Nothing to do
                    }
                });
        turnOffDialog = alertDialogBuilderTurnOffDevice.create();
        // Dialog displayed in case the app cannot create a socket
        otaSocketErrorDialog = new AlertDialog.Builder( homeActivity)
                .setTitle( getResources().getString( R.string.analysis_back_title))
                .setMessage( getResources().getString( R.string.ota_error))
                .setPositiveButton( getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        initialDisplayProgressDialog();
                        changeProgressDialogMessage( getString( R.string.device_check_up_connected));
                        homeFragment.editSmartStatusText( getResources().getString( R.string.connected_to_smart));
                        // Asking the diagnostics service to resume the operations
                        Intent intent = new Intent( "CONTINUE_DIAGNOSTICS_AFTER_OTA_ERROR");
                        LocalBroadcastManager.getInstance( getApplicationContext()).sendBroadcast( intent);
                    }
                })
                .create();
        // No message is set here; the 401 branch of firmwareUpdateErrorReceiver fills it in with
        // the network name before showing it.
        otaNetworkNotAvailableDialog = new AlertDialog.Builder( homeActivity)
                .setTitle( getResources().getString( R.string.analysis_back_title))
                .setPositiveButton( getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        initialDisplayProgressDialog();
                        changeProgressDialogMessage( getString( R.string.device_check_up_connected));
                        homeFragment.editSmartStatusText( getResources().getString( R.string.connected_to_smart));
                        // Asking the diagnostics service to resume the operations
                        Intent intent = new Intent( "CONTINUE_DIAGNOSTICS_AFTER_OTA_ERROR");
                        LocalBroadcastManager.getInstance( getApplicationContext()).sendBroadcast( intent);
                    }
                })
                .create();
        otaTimerExpiredDialog = new AlertDialog.Builder( homeActivity)
                .setTitle( getResources().getString( R.string.analysis_back_title))
                .setMessage( getResources().getString( R.string.ota_error))
                .setPositiveButton( getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        initialDisplayProgressDialog();
                        changeProgressDialogMessage(getString( R.string.device_check_up_connected));
                        homeFragment.editSmartStatusText( getResources().getString( R.string.connected_to_smart));
                        // Asking the diagnostics service to resume the operations
                        Intent intent = new Intent( "CONTINUE_DIAGNOSTICS_AFTER_OTA_ERROR");
                        LocalBroadcastManager.getInstance( getApplicationContext()).sendBroadcast( intent);
                    }
                })
                .create();
        // Uses a negative button and no title; its message is set by the 402 branch before
        // showing.
        otaConnectionRemoveDialog = new AlertDialog.Builder( homeActivity)
                .setNegativeButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        initialDisplayProgressDialog();
                        changeProgressDialogMessage(getString( R.string.device_check_up_connected));
                        homeFragment.editSmartStatusText( getResources().getString( R.string.connected_to_smart));
                        // Asking the diagnostics service to resume the operations
                        Intent intent = new Intent( "CONTINUE_DIAGNOSTICS_AFTER_OTA_ERROR");
                        LocalBroadcastManager.getInstance( getApplicationContext()).sendBroadcast( intent);
                    }
                })
                .create();
        // Dialog displayed in case the board reports an update error
        otaBoardErrorDialog = new AlertDialog.Builder( homeActivity)
                .setTitle( getResources().getString( R.string.analysis_back_title))
                .setMessage( getResources().getString( R.string.ota_error))
                .setPositiveButton( getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        initialDisplayProgressDialog();
                        changeProgressDialogMessage( getString( R.string.device_check_up_connected));
                        homeFragment.editSmartStatusText( getResources().getString( R.string.connected_to_smart));
                        // Asking the diagnostics service to resume the operations
                        Intent intent = new Intent( "CONTINUE_DIAGNOSTICS_AFTER_OTA_ERROR");
                        LocalBroadcastManager.getInstance( getApplicationContext()).sendBroadcast( intent);
                        // Clearing the flag lets the next update's "E" status run the version
                        // check again.
                        otaErrorAlreadyHandled = false;
                    }
                })
                .create();

        // Shown by the open-screen helpers and turnOffBLEDevice; dismissProgressDialog closes it.
        pleaseWaitProgressDialog = new ProgressDialog( this, R.style.Theme_CustomProgressDialog);
        pleaseWaitProgressDialog.setMessage( getString( R.string.please_wait));
        pleaseWaitProgressDialog.setIndeterminate( true);
        pleaseWaitProgressDialog.setCancelable( false);
        // Messages are changed later through changeOTAProgressDialogMessage as the board reports
        // progress.
        otaProgressDialog = new ProgressDialog( this, R.style.Theme_CustomProgressDialog);
        otaProgressDialog.setMessage( getString( R.string.please_wait));
        otaProgressDialog.setIndeterminate( true);
        otaProgressDialog.setCancelable( false);
        // It is not among the dialogs dismissProgressDialog closes.
        licensesProgressDialog = new ProgressDialog( homeActivity, R.style.Theme_CustomProgressDialog);
        licensesProgressDialog.setMessage( getString( R.string.please_wait));
        licensesProgressDialog.setIndeterminate( true);
        licensesProgressDialog.setCancelable( false);

        storageNotAllowedDialog = alertDialogBuilderStorageNotAllowed.create();
        dataSource = new MainDbDataSource( getApplicationContext());
        toolbar = (Toolbar) findViewById( R.id.my_awesome_toolbar);
        // The toolbar becomes the action bar, which ActionBarDrawerToggle needs to show the drawer
        // icon.
        setSupportActionBar( toolbar);
        // Setting up battery info
        if( toolbar != null) {
            ImageView batteryIV = (ImageView) toolbar.findViewById( R.id.batteryIV);
            // Restores the icon chosen by the last battery report, so a recreated activity does
            // not show a default level.
            batteryIV.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
            chargingIV = (ImageView) toolbar.findViewById( R.id.isChargingIV);
            if (ConstantsAndUtils.isCharging){
                chargingIV.setVisibility( View.VISIBLE);
            } else {
                chargingIV.setVisibility( View.GONE);
            }
        }
        // Setting up first temperature
        temperatureSensor1TV = (TextView) toolbar.findViewById( R.id.temperatureSensor1TV);
        // Static readings survive the activity, so the last known temperature shows at once.
        temperatureSensor1TV.setText( ConstantsAndUtils.currentTemperatureSensor1);

        // Color-only mode hides the first temperature and its icon; the preference default is
        // COLOR_ONLY_APP_MODE.
        if (sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref),  ConstantsAndUtils.COLOR_ONLY_APP_MODE)){
            temperatureSensor1TV.setVisibility( View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1TV.setVisibility( View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        // Setting up second temperature
        temperatureSensor2TV = (TextView) toolbar.findViewById( R.id.temperatureSensor2TV);
        temperatureSensor2TV.setText( ConstantsAndUtils.currentTemperatureSensor2);
        // The second sensor is shown in debug builds outside demo modes, and in demo builds.
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE && !ConstantsAndUtils.IS_DEMO) {
            TextView tv = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            tv.setVisibility(View.VISIBLE);
            temperatureSensor2TV.setVisibility(View.VISIBLE);
        }
        if (ConstantsAndUtils.IS_DEMO) {
            TextView tv = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            tv.setVisibility(View.VISIBLE);
            temperatureSensor2TV.setVisibility(View.VISIBLE);
        }
        // Setting up battery
        batteryTV = (TextView) toolbar.findViewById( R.id.batteryTV);
        // An empty battery value leaves the layout's text in place.
        if( !"".equals( ConstantsAndUtils.currentBattery)) batteryTV.setText( ConstantsAndUtils.currentBattery + "%");
        if( getSupportActionBar() != null) {
            TextView titleView = (TextView) findViewById( R.id.toolbarTitle);
            // The custom title view is blanked; the action bar title stays enabled.
            titleView.setText( "");
            getSupportActionBar().setDisplayShowTitleEnabled( true);
        }
        // Setting up the drawer
        drawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout);
        // Links the drawer to the toolbar's home button; onPostCreate syncs its state.
        drawerToggle = new ActionBarDrawerToggle( this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.setDrawerIndicatorEnabled( true);
        drawerLayout.addDrawerListener( drawerToggle);
        if( extras != null) {
            Set<String> keys = extras.keySet();
            // Only notifications whose TYPE equals DNAP_NOTIF_TYPE are handled here.
            if( keys.contains( ConstantsAndUtils.TYPE) && ConstantsAndUtils.DNAP_NOTIF_TYPE.equals( extras.get( ConstantsAndUtils.TYPE))) {
                SmartLog.d( TAG,"************** Logging extras...");
                for( String key : keys) SmartLog.d( TAG, "***********************  key : " + key + " , value = " + extras.get( key));
                SmartLog.d( TAG,"************** End of extras logging");
                // The extras are stored as Gson JSON and the new row id is put back into the
                // extras, so NotificationManagerActivity can find the database record.
                long notificationIdInDb = dataSource.insertNotificationInDb( "", "", gson.toJson( extras), false);
                extras.putLong( ConstantsAndUtils.NOTIFICATION_ID_IN_DB, notificationIdInDb);
                Intent notificationManagerIntent = new Intent( this, NotificationManagerActivity.class);
                // NEW_TASK with CLEAR_TOP brings the notification screen to the front, clearing
                // any instance above an existing one.
                notificationManagerIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationManagerIntent.putExtras( extras);
                startActivity( notificationManagerIntent);
            }
        } else Log.d( TAG,"************** Extras is null");
        // Adding home fragment to home page
        if( homeFragment == null) {
            // The fragment is added, not replaced, into R.id.container.
            homeFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction().add( R.id.container, homeFragment).commit();
        }
        // Creating cognito instance
        cognito = new Cognito( getApplicationContext(), this);
        // Outside demo builds, an empty session table opens sign-in. Otherwise the stored
        // credentials log in to Cognito in the background, and a not-authorized failure signs the
        // user up in onSignInFailure.
        if ( !ConstantsAndUtils.IS_DEMO ) {
            if( dataSource.isSessionTableEmpty()) openSignIn();
            else {
                signedInUser = dataSource.getSignedInUser();
                cognito.userLogin( signedInUser.getmUsername(), signedInUser.getmPassword());
            }
        }

        // Setting up click listeners for drawer layout menu items
        setUpMenuClickListeners();
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState) {
        // The drawer indicator reflects the restored open or closed state only after this sync.
        super.onPostCreate( savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked: for the BLE request that is
        // ACCESS_FINE_LOCATION, the first entry of the array sent in onResume.
        switch( requestCode) {
            case REQUEST_STORAGE_PERMISSIONS:
                // Storage permissions granted
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) checkPermissionsAndSetUpSession();
                // Storage permissions denied
                else if( !storageNotAllowedDialog.isShowing()) storageNotAllowedDialog.show();
                break;
            case REQUEST_BLE_AND_LOCATION_PERMISSIONS:
                // Request is granted. Check if BLE is enabled
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Codes as handled here: -1 means no Bluetooth support, 0 means disabled,
                    // anything else means enabled.
                    int bleEnabledCode = ConstantsAndUtils.checkIfBLEIsEnabled( this);
                    if( bleEnabledCode == -1) {
                        if( !ConstantsAndUtils.IS_DEMO) bluetoothNotSupportedDialog.show();
                    } else if( bleEnabledCode == 0) {
                        // The result of the enable request arrives in onActivityResult under
                        // REQUEST_ENABLE_BT.
                        ConstantsAndUtils.enableBluetooth( homeActivity);
                        // To prevent automatic permission request
                        bluetoothEnableRequested = true;
                    } else {
                        // BLE is enabled. Checking device permissions to start device discovery
                        SmartLog.d( TAG, "The Bluetooth is already enabled");
                        checkPermissionsAndSetUpSession();
                    }
                }
                // Request is denied. Warning the user that the app cannot run.
                else if( !locationNotAllowedDialog.isShowing()) locationNotAllowedDialog.show();
                break;
            case REQUEST_POST_NOTIFICATIONS_PERMISSION:
                // The notification permission result is not acted on;
                // checkPermissionsAndSetUpSession continues without waiting for it.
                break;

        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data);

        if( requestCode == ConstantsAndUtils.REQUEST_ENABLE_BT) {
            // -1 is Activity.RESULT_OK, meaning the user turned Bluetooth on.
            if( resultCode == -1) {
                SmartLog.d( TAG, "The Bluetooth has been enabled");
                // BLE is enabled. Checking for other permissions to start device discovery
                checkPermissionsAndSetUpSession();
            }
            else {
                SmartLog.e( TAG, "The Bluetooth has not been not enabled.");
                // A refusal shows the not-activated dialog once; no further request is made here.
                if( !bluetoothNotActivatedDialog.isShowing()) bluetoothNotActivatedDialog.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        // Returning true without inflating anything shows an empty options menu.
        return true;
    }

    @Override
    public void onStop() {
        // Location updates stop while the activity is not visible; onStart starts them again when
        // the flag is set.
        stopLocationUpdates();
        try {
            dismissProgressDialog();
        } catch( Exception e) {
            SmartLog.e( TAG, "An error occurred in dismissing the dialog.");
        }
        // Unregistering receiver of the messages delivered from the Smart
        LocalBroadcastManager.getInstance( this).unregisterReceiver( messageDeliveredReceiver);
        // The four BLE-related receivers are unregistered together and the flag is cleared, so
        // onStart or setUpUserSession registers them again.
        if( bleReceiversRegistered) {
            LocalBroadcastManager.getInstance( this).unregisterReceiver( bleReceiver);
            LocalBroadcastManager.getInstance( this).unregisterReceiver( firmwareUpdateErrorReceiver);
            LocalBroadcastManager.getInstance( this).unregisterReceiver( startUsingBleReceiver);
            LocalBroadcastManager.getInstance( this).unregisterReceiver( deviceSerialReceiver);
            bleReceiversRegistered = false;
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dialogs opened before leaving the screen, such as the please-wait dialog of an
        // open-screen helper, are closed on return.
        dismissProgressDialog();
        // Disconnected from the Smart
        if( !ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE) {
            connectedBluetoothDevice = null;
            if( homeFragment != null) {
                homeFragment.userDisconnectedFromDevice();
                if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE && !ConstantsAndUtils.IS_DEMO)
                    homeFragment.hideBLEDebugContainerButton();
            }
        }
        // On V3 boards, a cuvette left in during warm-up shows the warning again when the screen
        // returns.
        if( wrongCuvettePresenceDialog != null && homeFragment != null & homeFragment.getMillisUntilWarmUpFinished() > 0L && ConstantsAndUtils.IS_SMART_V3) {
            if(ConstantsAndUtils.CUVETTE_IS_PRESENT){
                wrongCuvettePresenceDialog.show();
            }
        }

        // Updating temperatures
        temperatureSensor1TV.setText( ConstantsAndUtils.currentTemperatureSensor1);
        // Both sensor texts are refreshed from the static readings, whatever their visibility.
        temperatureSensor2TV.setText( ConstantsAndUtils.currentTemperatureSensor2);
        // Setting battery percentage
        if( !"".equals( ConstantsAndUtils.currentBattery)) batteryTV.setText( ConstantsAndUtils.currentBattery + "%");
        // Checks run in order: write-settings permission, then location services, then the runtime
        // BLE and location permissions. Demo builds go straight to the session setup.
        if( !ConstantsAndUtils.IS_DEMO) {
            // Settings.System.canWrite reports whether the app may modify system settings; without
            // it, the dialog sends the user to the system screen or closes the app.
            if( !Settings.System.canWrite( this)) {
                // The dialog is rebuilt only when it is not already showing, so repeated resumes
                // do not stack copies.
                if( writeSettingsDialog == null || !writeSettingsDialog.isShowing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this);
                    alertDialogBuilder.setMessage( R.string.please_provide_write_settings_permission)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Requesting write settings permission using the dedicated Android screen
                                    startActivity( new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS));
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // User has declined, app cannot proceed.
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    writeSettingsDialog = alertDialogBuilder.create();
                    writeSettingsDialog.show();
                }
            } else {
                // Location services must be on, by GPS or network, before the runtime permissions
                // are requested.
                if( checkForLocationServicesAvailability()) {
                    // Skipped while Bluetooth enabling is pending or a request was already made,
                    // because the system dialogs themselves pause and resume this activity.
                    if( !bluetoothEnableRequested && !permissionsRequested) {
                        // Preventing multiple requests
                        permissionsRequested = true;
                        // The answer arrives in onRequestPermissionsResult under
                        // REQUEST_BLE_AND_LOCATION_PERMISSIONS.
                        ActivityCompat.requestPermissions( HomeActivity.this, new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_ADVERTISE
                        }, REQUEST_BLE_AND_LOCATION_PERMISSIONS);
                    }
                } else {
                    // Location services are not available
                    if( !locationPermissionHintDialog.isShowing()) locationPermissionHintDialog.show();
                }
            }
        } else
        {
            checkPermissionsAndSetUpSession();
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; Yes runs the default back handling through closeApp.
        AlertDialog alertDialogCloseApp = new AlertDialog.Builder( homeContext)
                .setTitle( homeContext.getResources().getString( R.string.analysis_back_title))
                .setMessage( homeContext.getResources().getString( R.string.confirm_close_app))
                .setPositiveButton( homeContext.getResources().getString( R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        closeApp();
                    }
                })
                .setNegativeButton( homeContext.getResources().getString( R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // No action required
                    }
                })
                .create();
        alertDialogCloseApp.show();
    }

    /**
     * Dismisses all the progress dialogs
     */
    public void dismissProgressDialog() {
        // A failure on one dialog is logged and the dialogs after it in the list stay open.
        try {
            if( checkUpProgressDialog.isShowing())  checkUpProgressDialog.dismiss();
            if( scanProgressDialog.isShowing()) scanProgressDialog.dismiss();
            if( connectingProgressDialog.isShowing()) connectingProgressDialog.dismiss();
            if( pleaseWaitProgressDialog.isShowing()) pleaseWaitProgressDialog.dismiss();
            if( otaProgressDialog.isShowing()) otaProgressDialog.dismiss();
        } catch( Exception e) {
            SmartLog.e( TAG, "An error occurred in dismissing the dialog.");
        }
    }

    /**
     * Posted to the UI thread, so it can be called from receivers and background callbacks alike.
     * It leaves only the check-up dialog, reset to its first message.
     */
    public void initialDisplayProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissProgressDialog();
                } catch( Exception e) {
                    SmartLog.e( TAG, "An error occurred in dismissing the dialog.");
                }
                checkUpProgressDialog.setMessage( getString( R.string.device_check_up_connected));
                checkUpProgressDialog.setIndeterminate( true);
                checkUpProgressDialog.setCancelable( false);
                // If dialog was not showing, shows it up
                if( !checkUpProgressDialog.isShowing()) checkUpProgressDialog.show();
            }
        });
    }

    /**
     * Dismisses the check up dialog and notifies the presence of unfinished analysis
     */
    public void dismissProgressDialogWithAPartialExperimentFound( ArrayList<AnalysisHistoryRecordDescriptor> experimentChestItems) {
        // Only the check-up dialog is closed; the toast about unfinished analysis appears once per
        // process thanks to the static flag.
        try {
            if( checkUpProgressDialog.isShowing())  checkUpProgressDialog.dismiss();
        } catch( Exception e) {
            SmartLog.e( TAG, "An error occurred in dismissing the dialog.");
        }
        // Notifying unfinished analysis availability just once
        if (!ConstantsAndUtils.alreadyNotifiedThePresenceOfPartialAnalysis) {
            Toast.makeText(getApplicationContext(), getString( R.string.unfinished_analysis_available, getString( R.string.menu_section_unfinished_analysis)), Toast.LENGTH_SHORT).show();
            ConstantsAndUtils.alreadyNotifiedThePresenceOfPartialAnalysis = true;
        }
    }

    /**
     * Changes the message text of the progress dialog showing the current check stage
     */
    public void changeProgressDialogMessage( String textMessage)
    {
        // The dialog is changed on the UI thread, so callers on any thread can update the check-up
        // stage.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkUpProgressDialog.setMessage( textMessage);
            }
        });
    }

    /**
     * Changes the message text of the progress dialog showing the current OTA stage
     */
    public void changeOTAProgressDialogMessage( String textMessage)
    {
        // Same as changeProgressDialogMessage, but for the OTA progress dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                otaProgressDialog.setMessage( textMessage);
            }
        });
    }

    public void displayDeviceDoesNotAnswerDialog() {
        try {
            // The isShowing check prevents showing the same dialog twice.
            if( !deviceNotAnsweringDialog.isShowing()) deviceNotAnsweringDialog.show();
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Displays a dialog asking the user to connect to the Smart Wi-Fi network to continue the firmware update
     */
    public void displayOTAConnectToWiFiNetworkDialog( String id, String pwd, String characteristicValueString) {
        // A new dialog is built on each call, with a transparent window background; the network
        // name is put into the text.
        otaWifiDialog = new Dialog( this);
        otaWifiDialog.getWindow().setBackgroundDrawableResource( android.R.color.transparent);
        otaWifiDialog.setContentView( R.layout.ota_connect_to_wifi_network_dialog);
        otaWifiDialog.setCancelable( true);
        ((TextView) otaWifiDialog.findViewById( R.id.textContentTV)).setText( getString( R.string.ota_update_available_connect_to_smart_network, id));
        Button openWifiSettingsButton = (Button) otaWifiDialog.findViewById( R.id.openWifiSetingsButton);
        Button continueButton = (Button) otaWifiDialog.findViewById( R.id.continueButton);
        // One button opens the system Wi-Fi settings; Continue passes network name, password and
        // characteristic value back to the service.
        openWifiSettingsButton.setOnClickListener( v -> openWifiSettings( v));
        continueButton.setOnClickListener( v -> continueFirmwareUpdate( id, pwd, characteristicValueString, v));
        otaWifiDialog.show();
    }

    public void displayOTADialog() {
        try {
            if( !otaProgressDialog.isShowing()) otaProgressDialog.show();
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    public void displayPleaseWaitDialog() {
        try {
            if( !pleaseWaitProgressDialog.isShowing()) pleaseWaitProgressDialog.show();
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    public void displaySocketCannotBeCreatedDialog() {
        try {
            if( !socketCannotBeCreatedDialog.isShowing()) socketCannotBeCreatedDialog.show();
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Displays an alert dialog about parameters that are not OK
     */
    public void displayParametersAreNotOkDialog( int parameterCode) {
        // The dialog is new on each call, so the isShowing check below is always false and each
        // call shows another dialog.
        AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder( this);
        alertDialogBuilder.setMessage( getString( R.string.ready_with_problems_parameters, parameterCode))
                .setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Nothing to do
                    }
                });
        AlertDialog dialog = alertDialogBuilder.create();
        try {
            if (!dialog.isShowing()) dialog.show();
        }
        catch( Exception e) {
            e.printStackTrace();
        }
    }

    public void displaySpectrumIsNotOkDialog() {
        try {
            if( !spectrumNotOkDialog.isShowing()) spectrumNotOkDialog.show();
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Displays an alert dialog asking the user to turn off the device
     */
    public void displayTurnOffDialog() {
        try {
            if( !turnOffDialog.isShowing()) turnOffDialog.show();
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    public void replaceScanBarCodeWithHomeFragment() {
        // Records that the bar code was scanned before restoring the drawer and showing the
        // sign-in screen.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean( getString( R.string.scanned_bar_code_shared_pref), true);
        editor.commit();
        drawerToggle.setDrawerIndicatorEnabled( true);
        drawerLayout.addDrawerListener( drawerToggle);
        // The sign-in screen is skipped when the user asked to disconnect.
        if( !userAskedToDisconnect) openSignIn();
        if( extras != null) {
            Log.d( TAG,"************** Logging extras...");
            for( String key : extras.keySet()) Log.d( TAG, "key : " + key + " , value = " + extras.get( key));
            Log.d( TAG,"************** End of extras logging");
            // A notification text goes to a new fragment as an argument; an existing fragment gets
            // it through a MESSAGE_RECEIVED broadcast.
            if( extras.keySet().contains( ConstantsAndUtils.TYPE) && ConstantsAndUtils.DNAP_NOTIF_TYPE.equals( extras.getString( ConstantsAndUtils.TYPE))) {
                String text = extras.getString( ConstantsAndUtils.TEXT);
                if( homeFragment == null) {
                    homeFragment = new HomeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString( ConstantsAndUtils.TEXT, text);
                    homeFragment.setArguments( bundle);
                    getSupportFragmentManager().beginTransaction().add( R.id.container, homeFragment).commit();
                    // The pending transaction is run at once, so the fragment is attached before
                    // checkPermissionsAndSetUpSession runs.
                    getSupportFragmentManager().executePendingTransactions();
                    checkPermissionsAndSetUpSession();
                } else {
                    Intent intent = new Intent( ConstantsAndUtils.MESSAGE_RECEIVED);
                    intent.putExtra( ConstantsAndUtils.TEXT, text);
                    LocalBroadcastManager.getInstance( this).sendBroadcast( intent);
                }
            }
        } else Log.d( TAG,"************** Extras is null");
        // Ensures a fragment exists even when the launch carried no notification.
        if( homeFragment == null){
            homeFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction().replace( R.id.container, homeFragment).commit();
            getSupportFragmentManager().executePendingTransactions();
            checkPermissionsAndSetUpSession();
        }
    }

    /**
     * Connects to a BLE device, immediately or after the user confirmation
     */
    public void connectToBluetoothDevice( BluetoothDiscoveredDevicesListAdapter.BluetoothDiscoveredDevicesViewHolder holder, BluetoothDevice device, boolean fromOnReceive) {
        // In no-device and demo modes the device is null, so it is not logged.
        if(!ConstantsAndUtils.NO_DEVICE_MODE && !ConstantsAndUtils.IS_DEMO) {
            SmartLog.d(TAG, "You clicked view " + device.getName() + " , " + device.getAddress());
        }
        // Immediate connection
        if( fromOnReceive) {
            // Reset so the START_USING_BLE that follows this connection runs the first-time setup.
            firstTimeConnected = true;
            // The dispatcher service receives the device as a parcelable extra and performs the
            // connection.
            LocalBroadcastManager.getInstance( getApplicationContext()).sendBroadcast( new Intent( "BLE_CONNECT_TO_DEVICE_INTENT_FILTER").putExtra( "BLE_INTENT_FILTER_DEVICE", device));
            selectedBluetoothDevice = device;
            // Looked up only with a real device, because the lookup needs an address.
            if (!ConstantsAndUtils.NO_DEVICE_MODE && !ConstantsAndUtils.IS_DEMO) positionInTheViewHolderOfTheConnectedDevice = homeFragment.getPositionInListBasedOnDeviceAddress( device.getAddress());
        } else {
            // Asking the user for confirmation
            AlertDialog.Builder builder = new AlertDialog.Builder( homeActivity);
            // A tap on a list row asks for confirmation; Yes does the same as the immediate path
            // above.
            builder.setMessage( R.string.connection_to_ble_confirm)
                    .setPositiveButton( R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int id) {
                            firstTimeConnected = true;
                            LocalBroadcastManager.getInstance( getApplicationContext()).sendBroadcast( new Intent( "BLE_CONNECT_TO_DEVICE_INTENT_FILTER").putExtra( "BLE_INTENT_FILTER_DEVICE", device));
                            selectedBluetoothDevice = device;
                            positionInTheViewHolderOfTheConnectedDevice = homeFragment.getPositionInListBasedOnDeviceAddress( selectedBluetoothDevice.getAddress());
                        }
                    })
                    .setNegativeButton( R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int id) {
                            // Nothing to do
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Asks the BLE service to disconnect from the device on user request
     */
    public void disconnectFromBLEDevice() {
        // LocalBroadcastManager delivers on the main looper later, so the flag is set before the
        // disconnection event reaches bleReceiver.
        LocalBroadcastManager.getInstance( this).sendBroadcast( new Intent( "BLE_USER_ASKED_TO_DISCONNECT_INTENT_FILTER"));
        userAskedToDisconnect = true;
    }

    /**
     * Stops the diagnostics service
     */
    public void stopDiagnosticsService() {
        // Stops the diagnostics service directly, unlike turnOffBLEDevice, which broadcasts
        // STOP_DIAGNOSTICS.
        stopService( new Intent( this, BLEDiagnosticsService.class));
    }

    private void startBLEMessageDispatcherService() {
        // No-device and demo modes use the stub service, which showLoggedInUserMenu starts
        if( ConstantsAndUtils.NO_DEVICE_MODE || ConstantsAndUtils.IS_DEMO) return;
        // A check avoids a second start; showLoggedInUserMenu makes the same check.
        if( !ConstantsAndUtils.isServiceRunning(this, BLEMessageDispatcherService.class)) {
            startService( new Intent( this, BLEMessageDispatcherService.class));
            SmartLog.d(TAG, "TESTSERVICE: BLE service started");
        } else {
            SmartLog.d(TAG, "TESTSERVICE: BLE service already started");
        }
    }

    /**
     * Sets the click listeners of the drawer menu items
     */
    private void setUpMenuClickListeners() {
        // Each menu listener closes the drawer before opening its screen.
        signInMenuLayout.setOnClickListener( new View.OnClickListener() {
           @Override
           public void onClick( View v) {
               drawerLayout.closeDrawers();
               openSignIn();
           }
       });
        settingsMenuLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                drawerLayout.closeDrawers();
                openSettings();
            }
        });
        unfinishedAnalysisMenuLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                drawerLayout.closeDrawers();
                openUnfinishedAnalysis();
            }
        });
        sourceMonitorMenuLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                drawerLayout.closeDrawers();
                openSourceMonitoring();
            }
        });
        spectrumAnalyzerMenuLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                drawerLayout.closeDrawers();
                openSpectrumAnalyzer();
            }
        });
        ledsFingerprintMenuLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                drawerLayout.closeDrawers();
                openLedsFingerprint();
            }
        });
        // Hidden until showLoggedInUserMenu shows it for a non-demo user.
        logoutMenuLayout.setVisibility( View.GONE);
        logoutMenuLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                drawerLayout.closeDrawers();
                // Displaying confirm logout alert dialog
                new AlertDialog.Builder( HomeActivity.this)
                        .setTitle("")
                        .setMessage(R.string.confirm_logout)
                        .setPositiveButton(android.R.string.yes, new LogoutConfirmListener( HomeActivity.this))
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing to do
                            }})
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
        infoMenuLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                drawerLayout.closeDrawers();
                openInfo();
            }
        });
        // No-device and demo modes connect at once to the null device; the scan-complete branch
        // repeats this call.
        if( ConstantsAndUtils.NO_DEVICE_MODE || ConstantsAndUtils.IS_DEMO) {
            try {
                connectToBluetoothDevice( null, null, true);
            } catch( Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.connection_to_raspberry_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the diagnostics service, checking first the LEDs fingerprint test flag when enabled
     */
    private void startDiagnosticsService() {
        // With the fingerprint test enabled and cloud access on, the microservice decides which
        // diagnostics service runs; otherwise the plain service starts with the force flag.
        if( ConstantsAndUtils.ENABLE_PERFORM_LEDS_FINGERPRINT_TEST && !ConstantsAndUtils.DETACH_CLOUD) checkLedsFingerprintTestAndStartDiagnostics( forceRunDiagnostics);
        else {
            Intent service = new Intent( this, BLEDiagnosticsService.class);
            service.putExtra( "FORCE_RUN_DIAGNOSTICS", forceRunDiagnostics);
            startService( service);
        }
    }

    /**
     * Checks the storage (or notifications) permissions and sets up the user session
     */
    final void checkPermissionsAndSetUpSession() {
        // Before Android R, both storage permissions must be granted and a denial goes through
        // onRequestPermissionsResult. From R on, the notification permission is requested on
        // Tiramisu and later outside demo builds, and the session setup continues without waiting.
        if( !ConstantsAndUtils.checkIsROrNewer()) {
            // Checking both read and write storage permissions
            if( (ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) ActivityCompat.requestPermissions(homeActivity, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSIONS);
            else setUpUserSession();
        } else
        {
            // Requesting post notification permission (SDK >= Tiramisu)
            if ( !ConstantsAndUtils.IS_DEMO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission( this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS_PERMISSION);
            setUpUserSession();
        }
    }

    /**
     * Runs on an executor thread. Online, the number is encrypted, posted under the "upn" key with
     * Basic authentication, and copied to Cognito only on HTTP 200. Offline, it is stored in the
     * preferences under a key suffixed with the username.
     */
    private void updatePhoneNumberOnMicroservice( String numberToSend) {
        try{
            if( NetworkCommunicationUtils.isOnline) {
                // The caller has already stored the new number in the user, so getPhoneNumber
                // returns the validated E.164 value.
                String phonenumberUpdateRequest = ConstantsAndUtils.createSendPhoneNumberJsonRequest( user.getmUsername(), user.getPhoneNumber());
                // Calling API for updating phone number
                String encrypted = NetworkCommunicationUtils.encryptOtaRequest( phonenumberUpdateRequest);
                JsonObject EncryptedJson = new JsonObject();
                EncryptedJson.addProperty( "upn", encrypted);
                byte[] postData = EncryptedJson.toString().getBytes( StandardCharsets.UTF_8);
                URL url = new URL("https://ms.example:1443/upn");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout( NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                conn.setReadTimeout( NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                conn.setRequestMethod( "POST");
                conn.setUseCaches( false);
                conn.setDoInput( true);
                conn.setDoOutput( true);
                conn.setRequestProperty( "Content-Type", "application/json");
                byte[] base64Encrypted = Base64.encodeBase64( "<API_USERNAME>:<API_PASSWORD>".getBytes());
                conn.setRequestProperty( "Authorization", "Basic " + new String( base64Encrypted));
                conn.getOutputStream().write( postData);
                // Reading the response message sends the request and waits for the answer.
                conn.getResponseMessage();
                int responseCode = conn.getResponseCode();
                SmartLog.d( TAG, "/upn responseCode = " + responseCode);
                if( responseCode == HttpURLConnection.HTTP_OK) {
                    cognito.updateUserPhoneNumber( user.getmUsername(), numberToSend);
                }

            } else {
                String jsonSentToServer;
                // Storing the request to send to the server when online
                JsonObject json = new JsonObject();
                json.addProperty( "newPhoneNumber", user.getPhoneNumber());
                jsonSentToServer = json.toString();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString( getString( R.string.phone_number_updated_while_offline_shared_pref) + "_" + user.getmUsername(), jsonSentToServer);
                editor.commit();
            }
            // After either path the session setup resumes on the main thread; an exception skips
            // this post, so the setup does not resume then.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Phone number set: continuing with the user session set up
                    checkPermissionsAndSetUpSession();
                }
            });
        } catch( SocketTimeoutException ste) {
            ste.printStackTrace();
            SmartLog.e( TAG, "TEST_LICENSES ERROR Socket timeout: " + ste.getMessage());
        } catch( Exception e) {
            e.printStackTrace();
            SmartLog.e( TAG, "TEST_LICENSES ERROR retrieving the user country: " + e.getMessage());
        }
    }

    /**
     * Displays a dialog requesting the user phone number
     */
    private void askForPhoneNumber( boolean isCalledFromMicroservice) {
        // Shown when no number is stored, or when the microservice reports none even if a local
        // one exists.
        if( "".equals( user.getPhoneNumber()) || isCalledFromMicroservice) {
            Dialog askForPhoneNumberDialog = new Dialog( this);
            askForPhoneNumberDialog.getWindow().setBackgroundDrawableResource( R.color.grey_white_1000);
            askForPhoneNumberDialog.setContentView( R.layout.ask_for_phone_number_dialog);
            askForPhoneNumberDialog.setCancelable( false);
            // Setting up popup elements adapters and listeners
            Button okButton = (Button) askForPhoneNumberDialog.findViewById( R.id.okButton);
            Spinner spinnerCountryCode = (Spinner) askForPhoneNumberDialog.findViewById( R.id.spinnerCountryCode);
            EditText phoneNumberET = (EditText) askForPhoneNumberDialog.findViewById( R.id.phoneNumberET);
            // The spinner lists the dialing codes, sorted, with the one for the default country
            // preselected when it is found.
            Map countryCodeMap = ConstantsAndUtils.getCountryCodeMap();
            ArrayList countryCodes = new ArrayList( countryCodeMap.values());
            Collections.sort( countryCodes);
            // Spinner drop down elements
            ArrayAdapter<String> countryCodeDataAdapter = new ArrayAdapter<>( this, android.R.layout.simple_spinner_item, countryCodes);
            countryCodeDataAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
            spinnerCountryCode.setAdapter( countryCodeDataAdapter);
            int posCurrentCountryCode = ConstantsAndUtils.getDefaultCountryPosition( countryCodes, ConstantsAndUtils.getDefaultCountryCode());
            if( posCurrentCountryCode != -1) spinnerCountryCode.setSelection( posCurrentCountryCode);
            okButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close keyboard
                    hideSoftKeyboard( okButton);
                    // Hides the keyboard first, then validates the input against the selected
                    // dialing code.
                    String selectedCountryCode = spinnerCountryCode.getSelectedItem().toString();
                    String inputPhoneNumber = phoneNumberET.getText().toString();
                    if( TextUtils.isEmpty( inputPhoneNumber)) {
                        phoneNumberET.setError( getString( R.string.error_field_required));
                        Toast.makeText( HomeActivity.this, R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isValid;
                        // A dialing code that does not map to a region counts as invalid.
                        final String regionCode = ConstantsAndUtils.getCountryCodeToRegionCodeMap().get( selectedCountryCode);
                        Phonenumber.PhoneNumber numberProto = null;
                        if( regionCode != null) {
                            // Validation of phone number
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            isValid = false;
                            try {
                                // libphonenumber parses the input for the region; a parse error
                                // leaves isValid false and the toast below is shown.
                                numberProto = phoneUtil.parse( inputPhoneNumber, regionCode);
                                isValid = phoneUtil.isValidNumber( numberProto);
                            } catch( NumberParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            isValid = false;
                        }
                        if( isValid && numberProto != null) {
                            // The stored number is the parsed number in E.164 form. Example: code 39
                            // and input "333 123 4567" give "+393331234567".
                            String numberToSend = PhoneNumberUtil.getInstance().format( numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                            // Updating database
                            user.setPhoneNumber( numberToSend);
                            // The number is saved locally first; the remote update and the Cognito
                            // copy then run in the background.
                            dataSource.updateUserPhoneInDb( numberToSend, user.getmId());
                            // Updating phone number on the remote server
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(() -> updatePhoneNumberOnMicroservice( numberToSend));
                            // shutdown lets the queued task finish and then frees the executor
                            // thread.
                            executor.shutdown();
                            if( askForPhoneNumberDialog.isShowing()) {
                                try {
                                    askForPhoneNumberDialog.dismiss();
                                } catch( Exception e) {
                                    e.printStackTrace();
                                    SmartLog.e( TAG, "Error dismissing Dialog");
                                }
                            }
                        }
                        else Toast.makeText( getApplicationContext(), R.string.invalid_phone_number, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            try {
                askForPhoneNumberDialog.show();
            } catch( Exception e) {
                e.printStackTrace();
                SmartLog.e( TAG, "Error occurred in displaying the request phone number dialog.");
            }
        }
    }

    private void checkUserDataOnMicroservice() {
        // The lookup runs on its own thread; it posts the phone dialog back to the main thread
        // when needed.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchUserDataFromMicroservice());
        executor.shutdown();
    }

    /**
     * Registers the BLE receivers and sets up the menu for the logged in user (or the logged out state)
     */
    private void setUpUserSession() {
        // Registered here as well as in onStart, because onStop may have removed them; the flag
        // stops double registration.
        if( !bleReceiversRegistered) {
            LocalBroadcastManager.getInstance( this).registerReceiver( bleReceiver, new IntentFilter( "BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance( getApplicationContext()).registerReceiver( firmwareUpdateErrorReceiver, new IntentFilter( "BLE_INTENT_FILTER_FIRMWARE_UPDATE"));
            LocalBroadcastManager.getInstance( this).registerReceiver( startUsingBleReceiver, new IntentFilter( "START_USING_BLE"));
            LocalBroadcastManager.getInstance( this).registerReceiver( deviceSerialReceiver, new IntentFilter( "UPDATE_DEVICE_SERIAL_ON_MICROSERVICE"));
            bleReceiversRegistered = true;
        }
        // Displaying app version
        TextView tv = (TextView) findViewById( R.id.appVersion);
        tv.setVisibility( View.VISIBLE);
        // Shows the app version in the drawer.
        tv.setText( getString( R.string.version_label, ConstantsAndUtils.appVersion));
        // Retrieving logged user info from database
        if( !dataSource.isSessionTableEmpty()) {
            if( ConstantsAndUtils.IS_DEMO){
                // Demo users are built in memory; no database row backs them.
                user = new User( -1, "Demo", "Team", "demo_team", "Demo Company", "demo@example.com","","","","","", "","","IT", "", "", "","+15550000000");
            }
            else{
                user = dataSource.getUserFromDb( dataSource.getCurrentSessionFromDb().getmUserId());
            }

            if (!ConstantsAndUtils.IS_DEMO) {
                // "{}" or the bare two-flag JSON means no versioned acceptance exists, so the
                // terms dialog is required.
                if ("{}".equals( user.getAcceptedConditions()) || "{\"personal_data_usage\":true, \"personal_data_profiling\":true}".equals( user.getAcceptedConditions())) {
                    if( termsAndConditionsDialog == null || !termsAndConditionsDialog.isShowing()) displayTermsAndConditionsDialog();
                } else {
                    // Reading the version of the accepted conditions
                    JsonElement jsonElement = new JsonParser().parse( user.getAcceptedConditions());
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    JsonPrimitive versionElement = jsonObject.getAsJsonPrimitive( "version");
                    int version = versionElement.getAsInt();
                    // For example, current version 3 and stored version 2 show the dialog again;
                    // stored 3 continues the setup.
                    if( ConstantsAndUtils.currentTermsAndConditionVersion > version) {
                        if( termsAndConditionsDialog == null || !termsAndConditionsDialog.isShowing()) displayTermsAndConditionsDialog();
                    } else {
                        // Without a phone number the setup stops here; the dialog's success path
                        // calls checkPermissionsAndSetUpSession again.
                        if ("".equals(user.getPhoneNumber())) askForPhoneNumber(false);
                        else {
                            // With terms and phone in place: remote user data check, location
                            // updates, the location flag for onStart, the dispatcher service, the
                            // backup sync check, then the menu.
                            checkUserDataOnMicroservice();
                            startLocationUpdates();
                            ConstantsAndUtils.ENABLE_HOME_ACTIVITY_TO_UPDATE_LOCATION = true;
                            startBLEMessageDispatcherService();
                            ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(user, getApplicationContext());
                            showLoggedInUserMenu();
                        }
                    }
                }
            } else{
                // Demo builds skip terms, phone and location.
                showLoggedInUserMenu();
            }
        } else {
            // Restoring default label and menu visibility
            TextView userNameTextView = (TextView) findViewById( R.id.userNameTextView);
            // Logged-out state: only Sign in and Info are visible and the fragment's profile
            // picture stops responding.
            userNameTextView.setText( getString( R.string.default_username));
            signInMenuLayout.setVisibility( View.VISIBLE);
            settingsMenuLayout.setVisibility( View.GONE);
            unfinishedAnalysisMenuLayout.setVisibility( View.GONE);
            sourceMonitorMenuLayout.setVisibility( View.GONE);
            spectrumAnalyzerMenuLayout.setVisibility( View.GONE);
            ledsFingerprintMenuLayout.setVisibility( View.GONE);
            logoutMenuLayout.setVisibility( View.GONE);
            infoMenuLayout.setVisibility( View.VISIBLE);
            if( homeFragment != null)
                try {
                    homeFragment.removeProfilePictureOnClickListener();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            // User has logged out: the BLE message dispatcher service can be stopped
            if( ConstantsAndUtils.isServiceRunning(this, BLEMessageDispatcherService.class) || ConstantsAndUtils.isServiceRunning(this, BLEMessageDispatcherStubService.class)) {
                // A running dispatcher (real or stub) is told the user logged out. The flags mark
                // the coming disconnection as requested and logout-caused, so no toast, address
                // reset or snackbar follows.
                LocalBroadcastManager.getInstance( this).sendBroadcast( new Intent( "BLE_USER_LOGGED_OUT_INTENT_FILTER"));
                userAskedToDisconnect = true;
                userLoggedOutDisconnect = true;
                positionInTheViewHolderOfTheConnectedDevice = -1;
            }
        }
    }

    /**
     * Starts the BLE services and shows the menu items of the logged in user
     */
    private void showLoggedInUserMenu()
    {
        // The remote terms check runs on its own thread and does not block the menu.
        if (!ConstantsAndUtils.IS_DEMO) checkAcceptedConditions();
        boolean checkForFirmwareNewVersion = ConstantsAndUtils.DEBUG_MODE;
        // Real builds start BLEMessageDispatcherService; no-device and demo builds use the stub;
        // both are checked first so neither starts twice.
        if( !ConstantsAndUtils.NO_DEVICE_MODE && !ConstantsAndUtils.IS_DEMO) {
            if( !ConstantsAndUtils.isServiceRunning(this, BLEMessageDispatcherService.class)) {
                startService( new Intent( this, BLEMessageDispatcherService.class));
                SmartLog.d(TAG, "TESTSERVICE: BLE service started");
            } else {
                SmartLog.d(TAG, "TESTSERVICE: BLE service already started");
            }
        } else if( !ConstantsAndUtils.isServiceRunning(this, BLEMessageDispatcherStubService.class)) {
            startService( new Intent( this, BLEMessageDispatcherStubService.class));
            SmartLog.d(TAG, "TESTSERVICE: BLE stub service started");
        } else {
            SmartLog.d(TAG, "TESTSERVICE: BLE stub service already started");
        }
        // Setting up the user name
        ((TextView) findViewById( R.id.userNameTextView)).setText( user.getmFirstName() + " " + user.getmLastName() + "\n(" + user.getmUsername() + ")");
        // Sign in is hidden and Settings shown; Unfinished analysis shows outside demo builds.
        signInMenuLayout.setVisibility( View.GONE);
        ((LinearLayout) findViewById( R.id.menuSettingsLayout)).setVisibility( View.VISIBLE);
        if (!ConstantsAndUtils.IS_DEMO){
            unfinishedAnalysisMenuLayout.setVisibility( View.VISIBLE);
        } else {
            unfinishedAnalysisMenuLayout.setVisibility( View.GONE);
        }
        // Source monitor, spectrum analyzer and LED fingerprint are debug tools, shown only in
        // debug builds outside demo modes.
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE && !ConstantsAndUtils.IS_DEMO)
            sourceMonitorMenuLayout.setVisibility( View.VISIBLE);
        else
            sourceMonitorMenuLayout.setVisibility( View.GONE);
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE && !ConstantsAndUtils.IS_DEMO)
           spectrumAnalyzerMenuLayout.setVisibility( View.VISIBLE);
        else
            spectrumAnalyzerMenuLayout.setVisibility( View.GONE);
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE && !ConstantsAndUtils.IS_DEMO)
            ledsFingerprintMenuLayout.setVisibility( View.VISIBLE);
        else
            ledsFingerprintMenuLayout.setVisibility( View.GONE);
        if (!ConstantsAndUtils.IS_DEMO) {
            logoutMenuLayout.setVisibility(View.VISIBLE);
        }
        else{
            logoutMenuLayout.setVisibility( View.GONE);
        }
        infoMenuLayout.setVisibility( View.VISIBLE);
        // Notifying HomeFragment that the user has logged in
        if( homeFragment != null) {
            homeFragment.setProfilePictureListener();
            // With diagnostics already successful for this board, the fragment shows the ready
            // title at once.
            if (ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) homeFragment.setWarmUpTitleToReady();
        }
    }

    /**
     * Displays the dialog asking the user to accept the terms and conditions
     */
    private void displayTermsAndConditionsDialog() {
        // The screen size sets the dialog size.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getSize( size);
        int width = size.x;
        int height = size.y;
        termsAndConditionsDialog = new Dialog( this);
        termsAndConditionsDialog.getWindow().setBackgroundDrawableResource( R.color.grey_white_1000);
        termsAndConditionsDialog.setContentView( R.layout.terms_and_conditions_dialog_2);
        termsAndConditionsDialog.setCancelable( false);
        LinearLayout termsLayout = (LinearLayout) termsAndConditionsDialog.findViewById( R.id.termsAndConditionsRL);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) termsLayout.getLayoutParams();
        double screenWidth = width;
        // The layout takes 90% of the screen width: 1080 px gives 972 px, with fixed margins of 6,
        // 12, 6 and 6 px.
        layoutParams.width = (int) (0.9 * screenWidth);
        layoutParams.setMargins( 6, 12, 6, 6);
        termsLayout.setLayoutParams( layoutParams);
        WebView termsWebView = (WebView) termsAndConditionsDialog.findViewById( R.id.termsAndConditionsWV1);
        WebSettings settings = termsWebView.getSettings();
        settings.setJavaScriptEnabled( true);
        settings.setAllowFileAccess( true);
        settings.setAllowContentAccess( true);
        settings.setAllowFileAccessFromFileURLs( true);
        settings.setAllowUniversalAccessFromFileURLs( true);
        // Navigation inside the conditions is blocked
        termsWebView.setWebViewClient( new WebViewClient() {
            // Returning true blocks key handling and link navigation inside the page; direct
            // loadUrl calls from the tab buttons still load.
            @Override
            public boolean shouldOverrideKeyEvent( WebView view, KeyEvent event) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url) {
                return true;
            }
        });
        String generalConditionsUrl;
        String annexAUrl;
        String annexBUrl;
        // Italian locales get the Italian assets; any other language gets the English ones.
        if( !"it".equals( Locale.getDefault().getLanguage())) {
            generalConditionsUrl = "file:///android_asset/terms_and_conditions/General_Conditions_Smart_Analysis_EN.html";
            annexAUrl = "file:///android_asset/terms_and_conditions/Annex_A_EN.html";
            annexBUrl = "file:///android_asset/terms_and_conditions/Annex_B_EN.html";
        } else {
            generalConditionsUrl = "file:///android_asset/terms_and_conditions/Condizioni_generali_Smart_Analysis_IT.html";
            annexAUrl = "file:///android_asset/terms_and_conditions/Allegato_A_IT.html";
            annexBUrl = "file:///android_asset/terms_and_conditions/Allegato_B_IT.html";
        }
        termsWebView.loadUrl( generalConditionsUrl);
        LinearLayout.LayoutParams webViewParams = (LinearLayout.LayoutParams) termsWebView.getLayoutParams();
        // The web view takes 88% of the width and 65% of the height: on 1080 by 2340 px that is
        // 950 by 1521 px.
        webViewParams.width = (int) (screenWidth * 0.88);
        webViewParams.height = (int) (height * 0.65);
        termsWebView.setLayoutParams( webViewParams);
        CheckBox acceptedConditionsCheckbox = (CheckBox) termsAndConditionsDialog.findViewById( R.id.acceptedConditionsCheckbox);
        acceptedConditionsCheckbox.setText( getString( R.string.dialog_accept) + " " + getString( R.string.general_conditions));
        Button generalConditionsButton = (Button) termsAndConditionsDialog.findViewById( R.id.button1);
        Button annexAButton = (Button) termsAndConditionsDialog.findViewById( R.id.button2);
        Button annexBButton = (Button) termsAndConditionsDialog.findViewById( R.id.button3);
        generalConditionsButton.setText( getString( R.string.general_conditions));
        annexAButton.setText( getString( R.string.attachment) + " A");
        annexBButton.setText( getString( R.string.attachment) + " B");
        // Each tab loads its page and highlights its own button in green while resetting the other
        // two.
        generalConditionsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                termsWebView.loadUrl( generalConditionsUrl);
                generalConditionsButton.setBackgroundResource( R.drawable.round_border_button_green_thin);
                annexAButton.setBackgroundResource( R.drawable.round_border_button_thin);
                annexBButton.setBackgroundResource( R.drawable.round_border_button_thin);
            }
        });
        annexAButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                termsWebView.loadUrl( annexAUrl);
                generalConditionsButton.setBackgroundResource( R.drawable.round_border_button_thin);
                annexAButton.setBackgroundResource( R.drawable.round_border_button_green_thin);
                annexBButton.setBackgroundResource( R.drawable.round_border_button_thin);
            }
        });
        annexBButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                termsWebView.loadUrl( annexBUrl);
                generalConditionsButton.setBackgroundResource( R.drawable.round_border_button_thin);
                annexAButton.setBackgroundResource( R.drawable.round_border_button_thin);
                annexBButton.setBackgroundResource( R.drawable.round_border_button_green_thin);
            }
        });
        Button acceptButton = (Button) termsAndConditionsDialog.findViewById( R.id.acceptButton);
        Button refuseButton = (Button) termsAndConditionsDialog.findViewById( R.id.refuseButton);
        acceptButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // Accepting requires the checkbox; without it, a toast explains why the dialog
                // stays open.
                if( acceptedConditionsCheckbox.isChecked()) {
                    termsAndConditionsDialog.dismiss();
                    // Builds the acceptance record: time in millis, username quoted and escaped by
                    // Gson, kind WINE, the current terms version, and the notes text placed inside
                    // the array brackets as it is.
                    String acceptedConditions = "{\"date\": " + System.currentTimeMillis() + ",\"username\": "
                            + gson.toJson( user.getmUsername()) + ",\"kind\": \"WINE\",\"version\": "
                            + ConstantsAndUtils.currentTermsAndConditionVersion + ",\"notes\": ["
                            + ConstantsAndUtils.acceptedConditionsAndTermsNotes + "]}";
                    dataSource.updateConditionsAcceptedInDb( user.getmId(), acceptedConditions);
                    // The user is reloaded so getAcceptedConditions returns the new record.
                    user = dataSource.getUserFromDb( dataSource.getCurrentSessionFromDb().getmUserId());
                    if( !ConstantsAndUtils.DETACH_CLOUD) {
                        ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted( user, getApplicationContext());
                        // Online, the record is uploaded; offline, it is stored under a per-user
                        // key to be sent later.
                        if( NetworkCommunicationUtils.isOnline) {
                            uploadAcceptedConditions( acceptedConditions);
                        } else {
                            // Storing the request to send to the server when online
                            JsonObject json = new JsonObject();
                            json.addProperty( "acceptedConditions", user.getAcceptedConditions());
                            String jsonSentToServer = json.toString();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString( getString( R.string.accepted_conditions_updated_while_offline_shared_pref) + "_" + user.getmUsername(), jsonSentToServer);
                            editor.commit();
                        }
                    }
                    // Runs the session setup again, which now finds the current version accepted.
                    checkPermissionsAndSetUpSession();
                } else {
                    Toast.makeText( getApplicationContext(), R.string.accepted_conditions_checkbox_not_checked, Toast.LENGTH_LONG).show();
                }
            }
        });
        refuseButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                AlertDialog dialog = new AlertDialog.Builder( homeContext)
                        .setTitle( getResources().getString( R.string.analysis_back_title))
                        .setMessage( getString( R.string.conditions_not_accepted))
                        .setPositiveButton( getResources().getString( R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                // Conditions not accepted: the app cannot be used
                                finishAffinity();
                            }
                        })
                        .create();
                try {
                    dialog.show();
                } catch( Exception e) {
                    e.printStackTrace();
                    SmartLog.e( TAG, "Error occurred in displaying the accepted conditions dialog.");
                }
            }
        });
        try {
            termsAndConditionsDialog.show();
        } catch( Exception e) {
            e.printStackTrace();
            SmartLog.e( TAG, "Error occurred in displaying the accepted conditions dialog.");
        }
    }

    /**
     * Checks in background the accepted conditions of the user on the microservice
     */
    private void checkAcceptedConditions() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Runs checkAcceptedConditionsOnMicroservice on its own thread; the executor shuts down
        // once the task ends.
        executor.execute(() -> checkAcceptedConditionsOnMicroservice());
        executor.shutdown();
    }

    /**
     * Uploads the accepted conditions of the user to the microservice
     */
    private void uploadAcceptedConditions( String acceptedConditions){
        // The record is encrypted and posted under the "utc" key. On HTTP 200 the per-user
        // offline-pending value is blanked, so it is not sent again.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground( Void... voids) {
                try{
                    String encrypted = NetworkCommunicationUtils.encryptOtaRequest( acceptedConditions);
                    // Adding the encrypted request to the JSON to be sent. The tag used is "utc"
                    JsonObject EncryptedJson = new JsonObject();
                    EncryptedJson.addProperty( "utc", encrypted);
                    byte[] postData = EncryptedJson.toString().getBytes( StandardCharsets.UTF_8);
                    URL url = new URL("https://ms.example:1443/utc");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout( NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                    conn.setReadTimeout( NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                    conn.setRequestMethod( "POST");
                    conn.setUseCaches( false);
                    conn.setDoInput( true);
                    conn.setDoOutput( true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    byte[] base64Encrypted = Base64.encodeBase64( "<API_USERNAME>:<API_PASSWORD>".getBytes());
                    conn.setRequestProperty( "Authorization", "Basic " + new String( base64Encrypted));
                    conn.getOutputStream().write( postData);
                    int responseCode_user_app;
                    // The response message is read first, which sends the request; the code is
                    // then logged on failure.
                    String responseMessage_user_app = conn.getResponseMessage();
                    responseCode_user_app = conn.getResponseCode();
                    if( responseCode_user_app == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader( conn.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            response.append( inputLine);
                        }
                        in.close();
                        // Nothing left to send while offline
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Blanking uses the signed-in user from the database, not the user field.
                        editor.putString( getString( R.string.accepted_conditions_updated_while_offline_shared_pref)+ "_" + dataSource.getSignedInUser().getmUsername(), "");
                        editor.commit();

                        SmartLog.d( TAG, "TEST_SERIALS User serial updated = " + response.toString());


                    } else {
                        SmartLog.e( TAG, "TEST_SERIALS ERROR updating user app = " + responseCode_user_app + " " + responseMessage_user_app);
                    }

                } catch( Exception e){
                    e.printStackTrace();
                    SmartLog.e( TAG, "TEST_SERIALS ERROR updating the user app: " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute( Void aVoid) {

            }
        }.execute();
    }

    /**
     * Reads the user data from the microservice and asks for the phone number when it is missing there
     */
    private void fetchUserDataFromMicroservice() {
        // Runs on an executor thread. The username is encrypted and posted under "un"; the
        // decrypted answer must be a JSON array whose first object holds the user data.
        try{
            if( NetworkCommunicationUtils.isOnline) {
                String userDataRequest = ConstantsAndUtils.createGetUserDataJsonRequest( user.getmUsername());
                String encrypted = NetworkCommunicationUtils.encryptOtaRequest( userDataRequest);
                JsonObject EncryptedJson = new JsonObject();
                EncryptedJson.addProperty( "un", encrypted);
                byte[] postData = EncryptedJson.toString().getBytes( StandardCharsets.UTF_8);
                URL url = new URL( "https://ms.example:1443/gud");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout( NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                conn.setReadTimeout( NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                conn.setRequestMethod( "POST");
                conn.setUseCaches( false);
                conn.setDoInput( true);
                conn.setDoOutput( true);
                conn.setRequestProperty( "Content-Type", "application/json");
                byte[] base64Encrypted = Base64.encodeBase64( "<API_USERNAME>:<API_PASSWORD>".getBytes());
                conn.setRequestProperty( "Authorization", "Basic " + new String( base64Encrypted));
                conn.getOutputStream().write( postData);

                conn.getResponseMessage();
                int responseCode = conn.getResponseCode();
                SmartLog.d( TAG, "/gud responseCode = " + responseCode);
                if( responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader( new InputStreamReader( conn.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    while (( inputLine= in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    // Parsing json response
                    String jsonUserData = NetworkCommunicationUtils.decryptOtaRequest( response.toString());
                    SmartLog.d( TAG, "User data on microservice = " + jsonUserData);
                    JsonArray userDataJsonArray = (new JsonParser())
                            .parse( jsonUserData).getAsJsonArray();
                    // An empty array throws here and ends in the generic catch, with no dialog.
                    JsonObject jsonUserData_object = userDataJsonArray.get( 0).getAsJsonObject();
                    // A missing or empty user_phone asks for the number again, even if one is
                    // stored locally. The dialog is shown on the main thread, since this method
                    // runs on an executor thread.
                    if( jsonUserData_object.has( "user_phone")) {
                        String user_phone = jsonUserData_object.get("user_phone").getAsString();
                        if("".equals(user_phone)) handler.post(() -> askForPhoneNumber( true));
                    } else
                        handler.post(() -> askForPhoneNumber(true));
                }
            }
        } catch( SocketTimeoutException ste) {
            ste.printStackTrace();
            SmartLog.e( TAG, "TEST_LICENSES ERROR Socket timeout: " + ste.getMessage());
        } catch( Exception e) {
            e.printStackTrace();
            SmartLog.e( TAG, "TEST_LICENSES ERROR retrieving the user country: " + e.getMessage());
        }
    }

    public void hideSoftKeyboard( View view) {
        // Hides the soft keyboard shown for the given view's window.
        InputMethodManager input = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow( view.getWindowToken(), 0);
    }

    private void openWifiSettings( View v) {
        startActivity( new Intent( Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Sends a broadcast to proceed with the firmware update
     */
    private void continueFirmwareUpdate( String id, String pwd, String characteristicValueString, View v) {
        // The dialog is closed first, then the service is told to continue with the same network
        // details it sent.
        otaWifiDialog.dismiss();
        LocalBroadcastManager.getInstance( getApplicationContext()).sendBroadcast( new Intent( "BLE_INTENT_FILTER_FIRMWARE_CONTINUE_PRESSED").putExtra( "BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME", id).
                    putExtra( "BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD", pwd).
                    putExtra( "BLE_INTENT_FILTER_OTA_WIFI_CHARACTERISTIC_VALUE_STRING", characteristicValueString));
    }

    /**
     * Checks whether the microservice knows that the user accepted the current conditions, uploading them otherwise
     */
    private void checkAcceptedConditionsOnMicroservice()  {

        // The request is encrypted and posted under the "e" key; the decrypted answer must have an
        // "accepted_conditions" array.
        String accepted_conditions_request = ConstantsAndUtils.createAcceptedConditionsJsonRequest(user.getmUsername());
        String encrypted = null;
        try {
            encrypted = NetworkCommunicationUtils.encryptOtaRequest( accepted_conditions_request);
            JsonObject EncryptedJson = new JsonObject();
            EncryptedJson.addProperty("e", encrypted);
            byte[] postData = EncryptedJson.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://ms.example:1443/gc");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            byte[] base64Encrypted = Base64.encodeBase64("<API_USERNAME>:<API_PASSWORD>".getBytes());
            conn.setRequestProperty("Authorization", "Basic " + new String(base64Encrypted));
            conn.getOutputStream().write(postData);

            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                // Parsing json response
                String jsonUserAcceptedConditions = NetworkCommunicationUtils.decryptOtaRequest(response.toString());


                SmartLog.d( TAG, "TEST_ACCEPTED_CONDITIONS: User accepted conditions received from microservice = " + jsonUserAcceptedConditions);

                JsonParser parser = new JsonParser();

                JsonElement jsonTree = parser.parse(jsonUserAcceptedConditions);

                JsonObject jsonObject = jsonTree.getAsJsonObject();

                JsonElement acceptedConditionsElement = jsonObject.get("accepted_conditions");

                JsonArray accepted_conditions_jsonArray = acceptedConditionsElement.getAsJsonArray();
                boolean enabled = false;
                // Stops at the first entry with kind "WINE" and the current version; version
                // arrives as a string and is parsed, so a non-numeric value ends in the catch.
                for (int i = 0; i < accepted_conditions_jsonArray.size(); i++) {
                    // Looking for the current conditions version for kind "WINE". Both fields are strings in the json.
                    JsonObject acceptedConditionsJsonObject = accepted_conditions_jsonArray.get(i).getAsJsonObject();
                    String kind = acceptedConditionsJsonObject.getAsJsonPrimitive("kind").getAsString();
                    int version = Integer.parseInt(acceptedConditionsJsonObject.getAsJsonPrimitive("version").getAsString());

                    if ("WINE".equals(kind) && ConstantsAndUtils.currentTermsAndConditionVersion == version) {
                        enabled = true;
                        break;
                    }
                }

                // When the server lacks the current acceptance, the local record is uploaded, or
                // stored for later when offline; nothing happens when cloud access is detached.
                if( !enabled) {
                    // The microservice does not know the current accepted conditions: uploading them
                    if (!ConstantsAndUtils.DETACH_CLOUD) {
                        ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(user, getApplicationContext());
                        String jsonSentToServer = user.getAcceptedConditions();
                        if( NetworkCommunicationUtils.isOnline) {
                            uploadAcceptedConditions(jsonSentToServer);
                        } else {
                            String jsonSentToServer_offline;
                            // Storing the request to send to the server when online
                            JsonObject json = new JsonObject();
                            json.addProperty("acceptedConditions", user.getAcceptedConditions());
                            jsonSentToServer_offline = json.toString();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(getString(R.string.accepted_conditions_updated_while_offline_shared_pref) + "_" + user.getmUsername(), jsonSentToServer_offline);
                            editor.commit();
                        }
                    }
                }
            } else {
                // The toast needs the main thread, so it is posted there from this executor
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HomeActivity.this, "GET ACCEPTED CONDITIONS Error in server response: " + responseCode + " " + responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }catch( SocketTimeoutException ste) {
            ste.printStackTrace();
            SmartLog.e( TAG, "TEST_ACCEPTED_CONDITIONS ERROR Socket timeout: " + ste.getMessage());

        } catch( Exception e) {
            e.printStackTrace();
            SmartLog.e( TAG, "TEST_ACCEPTED_CONDITIONS ERROR retrieving the user accepted conditions from microservice: " + e.getMessage());

        }
    }

    /**
     * Logs the user out
     */
    final void logout() {
        // The LOGOUT event goes out before the session is cleared, because it reads the signed-in
        // user's uuid.
        if( ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 && !ConstantsAndUtils.DETACH_CLOUD){

            String userUuid = dataSource.getSignedInUser().getUuid();
            String serial = sharedPreferences.getString(getString( R.string.product_sn_shared_pref), "");
            long currentTimeUtc = System.currentTimeMillis();
            // Local time adds the zone's raw offset and its DST savings to UTC millis: a zone at
            // +1 h with 1 h of savings gives UTC + 7,200,000 ms.
            long currentTimeLocal = TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings() + currentTimeUtc;

            final JsonObject jsonEvent = new JsonObject();
            jsonEvent.addProperty("session_id", "");
            jsonEvent.addProperty("serial", serial);
            jsonEvent.addProperty("uuid", userUuid);
            jsonEvent.addProperty("time_utc", currentTimeUtc);
            jsonEvent.addProperty("time_local", currentTimeLocal);
            jsonEvent.addProperty("kind","WINE");
            jsonEvent.addProperty("event_type","LOGOUT");
            jsonEvent.addProperty("event_data","n.a.");

            final JsonObject jsonEventReport = new JsonObject();
            jsonEventReport.add("event", jsonEvent);

            String logoutMessage = gson.toJson( jsonEventReport);

            // Sent at once when online and not paused; otherwise queued in the database as a
            // diagnostics report.
            if (NetworkCommunicationUtils.isOnline && !ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND)
                ConstantsAndUtils.uploadDiagnosticsReport( this, logoutMessage);
            else {
                dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase( logoutMessage, ConstantsAndUtils.DIAGNOSTICS_REPORT);
            }
        }

        // The logout report names the user logging out, so it is built before the session goes
        final String jsonLogoutNotification = ConstantsAndUtils.createDiagnosticsLogoutNotificationJson( homeContext);
        // Sign out from Cognito
        cognito.signOut();
        // The session table is emptied after the Cognito sign-out; the next setUpUserSession then
        // takes the logged-out branch.
        dataSource.emptySessionTable();
        if( homeFragment != null) homeFragment.resetLoggedInUser();
        // These static flags reset so the next login starts the initial checks and diagnostics
        // state again.
        ConstantsAndUtils.initialCheckingNotYetPerformed = false;
        ConstantsAndUtils.diagnosticsOnGoing = false;
        // Registering receiver to react on the next successful login
        if( !loginReceiverRegistered) {
            // Registered so the next successful login resumes the session setup.
            LocalBroadcastManager.getInstance( this).registerReceiver( loginSuccessfulReceiver, new IntentFilter( "LOGIN_SUCCESSFUL_INTENT_FILTER"));
            loginReceiverRegistered = true;
        }
        if( ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
            // Upload or queuing runs off the main thread, using the JSON built before the session
            // was emptied.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                }
                @Override
                protected Void doInBackground( Void... voids) {
                    try {
                        if (NetworkCommunicationUtils.isOnline && !ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND)
                            ConstantsAndUtils.uploadLogoutDataToBackend( homeContext, jsonLogoutNotification);
                        else {
                            // Saving the event in the database to be uploaded whenever an internet connection is available
                            dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase( jsonLogoutNotification, ConstantsAndUtils.LOGOUT);
                        }
                    } catch( Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute( Void aVoid) {
                }
            }.execute();
        }
    }

    /**
     * Displays the Info screen
     */
    private void openInfo() {
        // Each open-screen helper shows the please-wait dialog; onResume closes it on return.
        displayPleaseWaitDialog();
        Intent info = new Intent( this, InfoActivity.class);
        // CLEAR_TOP with NEW_TASK reuses an existing instance of the screen when one exists.
        info.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity( info);
    }

    private void openLedsFingerprint() {
        // This and the other debug entries delegate to the fragment, which opens the screen.
        homeFragment.openLedsFingerprintLayoutActivity();
    }

    /**
     * Displays the Sign-up/Sign-in screen
     */
    private void openSignIn() {
        displayPleaseWaitDialog();
        Intent signInActivity = new Intent( this, CognitoSignInActivity.class);
        signInActivity.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity( signInActivity);
    }

    /**
     * Displays the Settings screen
     */
    private void openSettings() {
        displayPleaseWaitDialog();
        Intent settings = new Intent( this, SettingsActivity.class);
        settings.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity( settings);
    }

    private void openSourceMonitoring() {
        homeFragment.openSourceMonitoringActivity();
    }

    private void openSpectrumAnalyzer() {
        homeFragment.openSpectrumAnalyzerActivity();
    }

    private void openUnfinishedAnalysis() {
        homeFragment.openUnfinishedAnalysisActivity();
    }

    private void closeApp() {
        // Uses the default back behavior, skipping the confirmation in onBackPressed.
        super.onBackPressed();
    }

    public boolean checkForLocationServicesAvailability() {
        boolean isGpsEnabled = false;
        boolean isNetworkEnabled = false;
        // Either provider enabled is enough; a provider query that throws counts as disabled.
        LocationManager locationManager = (LocationManager) homeContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch( Exception e) {
            e.printStackTrace();
        }
        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch( Exception e) {
            e.printStackTrace();
        }
        if(!isGpsEnabled && !isNetworkEnabled) {
            return false;
        }
        return true;
    }

    public BluetoothDevice getConnectedBluetoothDevice() {
        return connectedBluetoothDevice;
    }

    public int getPositionInTheViewHolderOfTheConnectedDevice() {
        return positionInTheViewHolderOfTheConnectedDevice;
    }

    public void setPositionInTheViewHolderOfTheConnectedDevice( int position) {
        positionInTheViewHolderOfTheConnectedDevice = position;
    }

    /**
     * Turns off the thermostatation and the LEDs, then the device is disconnected
     */
    public void turnOffBLEDevice() {
        // First step of the turn-off: the disconnection is marked as requested, diagnostics are
        // stopped, and the thermostat is switched off; the thermo_control reply continues in
        // messageDeliveredReceiver.
        displayPleaseWaitDialog();

        // Preventing the disconnection to be considered unwanted
        userAskedToDisconnect = true;

        turningOffDevice = true;

        // Stopping diagnostics
        Intent stopDiagnosticsIntent = new Intent( "STOP_DIAGNOSTICS");
        LocalBroadcastManager.getInstance( this).sendBroadcast( stopDiagnosticsIntent);

        // Turn off thermostatation
        int thermostatationTemperature = sharedPreferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), ConstantsAndUtils.thermostatationTemperature);
        // Target and threshold are read from the preferences, with ConstantsAndUtils defaults, and
        // sent along with enable 0.
        int thermostatationThreshold = sharedPreferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), ConstantsAndUtils.thermostatationThreshold);
        HashMap<String, String> map = new HashMap<>();
        // 0 - turn off
        map.put("enable", "0");
        map.put("target", "" + thermostatationTemperature);
        map.put("threshold", "" + thermostatationThreshold);
        NetworkCommunicationUtils.sendCommand(this, "thermo_control", map, null, commandRequestor);

        // The SMART_DEVICE_TURNED_OFF event is sent or queued like the logout event.
        if( ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 && !ConstantsAndUtils.DETACH_CLOUD) {
            String userUuid = dataSource.getSignedInUser().getUuid();
            String serial = sharedPreferences.getString(getString( R.string.product_sn_shared_pref), "");
            long currentTimeUtc = System.currentTimeMillis();
            long currentTimeLocal = TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings() + currentTimeUtc;

            final JsonObject jsonEvent = new JsonObject();
            jsonEvent.addProperty("session_id", "");
            jsonEvent.addProperty("serial", serial);
            jsonEvent.addProperty("uuid", userUuid);
            jsonEvent.addProperty("time_utc", currentTimeUtc);
            jsonEvent.addProperty("time_local", currentTimeLocal);
            jsonEvent.addProperty("kind","WINE");
            jsonEvent.addProperty("event_type","SMART_DEVICE_TURNED_OFF");
            jsonEvent.addProperty("event_data","n.a.");

            final JsonObject jsonEventReport = new JsonObject();
            jsonEventReport.add("event", jsonEvent);

            String turnedOffDiagnosticsReportJson = gson.toJson( jsonEventReport);

            if (NetworkCommunicationUtils.isOnline && !ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND)
                ConstantsAndUtils.uploadDiagnosticsReport(this, turnedOffDiagnosticsReportJson);
            else {
                dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(turnedOffDiagnosticsReportJson, ConstantsAndUtils.DIAGNOSTICS_REPORT);
            }
        }
    }

    /**
     * Marks the warm-up as over and switches the check-up dialog to the light-source stage.
     */
    public void warmUpEnded() {
        warmUpHasEnded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkUpProgressDialog.setMessage( getString( R.string.device_check_up_checking_sources));
            }
        });

        try {
            dismissProgressDialog();
        }
        catch( Exception e) {
            SmartLog.e( TAG, "An error occurred in dismissing the dialog.");
        }

        // The other dialogs were just dismissed, so the check-up dialog is shown again before the
        // spectrum request; the spectrum reply is handled elsewhere.
        if( !checkUpProgressDialog.isShowing()) checkUpProgressDialog.show();

        // Asking the board for the spectrum
        NetworkCommunicationUtils.sendCommand( this, "spectrum", null, null, commandRequestor);
    }

    /**
     * Runs the diagnostics on the board, after the cuvette has been removed if needed
     */
    public void runBLEDiagnostics( boolean forceRun) {
        // The force flag is stored for startDiagnosticsService, including a start that is deferred
        // until the cuvette is removed.
        homeFragment.resetAlreadySentGeneralInfoToDiagnosticsServer();
        forceRunDiagnostics = forceRun;
        SmartLog.d( TAG, "Checking ConstantsAndUtils.CUVETTE_IS_PRESENT before starting BLE diagnostic: " + ConstantsAndUtils.CUVETTE_IS_PRESENT);
        // On V3 boards with a countdown of -1, a present cuvette defers the diagnostics: the
        // warning is shown and the start waits for the cuvette report.
        if(wrongCuvettePresenceDialog != null && homeFragment != null & homeFragment.getMillisUntilWarmUpFinished() == -1L && ConstantsAndUtils.IS_SMART_V3){
            if(ConstantsAndUtils.CUVETTE_IS_PRESENT ){
                wrongCuvettePresenceDialog.show();
                diagnosticsPendingCuvetteRemoval = true;
                return;
            }
        }
        startDiagnosticsService();
    }

    /**
     * Starts receiving location updates from the enabled providers
     */
    private void startLocationUpdates() {
        try {
            // Updates arrive at most every 60000 ms and after 10 m of movement. The network
            // provider is asked first; GPS is used only if no network position is known.
            locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER);
            if( !isGPSEnabled && !isNetworkEnabled) {
                // No provider is enabled
                ConstantsAndUtils.location = null;
                // With both providers off, the shared location is cleared.
                SmartLog.d( TAG, "LOCATION_UPDATED: location set to null since both GPS and network providers are null");
            }
            else {
                if( isNetworkEnabled) {
                    try {
                        // A missing location permission throws SecurityException, which is only
                        // printed.
                        locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 60000L, 10.0F, this);
                        if( locationManager != null) {
                            ConstantsAndUtils.location = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER);
                            SmartLog.d( TAG, "LOCATION_UPDATED: location updated: lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
                        }
                    } catch( SecurityException sexc) {
                        sexc.printStackTrace();
                    }
                }
                // Using the GPS provider only if no network location is available
                if( isGPSEnabled) {
                    // GPS is registered only when the network provider gave no last known
                    // location.
                    if( ConstantsAndUtils.location == null) {
                        try {
                            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 60000L, 10.0F, this);
                            if( locationManager != null) {
                                ConstantsAndUtils.location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER);
                                SmartLog.d( TAG, "LOCATION_UPDATED: location updated: lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
                            }
                        } catch( SecurityException sexc) {
                            sexc.printStackTrace();
                        }
                    }
                }
            }
        } catch( Exception e) {
            e.printStackTrace();
        }
        SmartLog.d( TAG, "LOCATION_UPDATED: Started getting location updates");
    }

    /**
     * Stops receiving location updates
     */
    private void stopLocationUpdates() {
        // Without either location permission nothing was registered, so there is nothing to
        // remove.
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        try {
            if( locationManager != null) locationManager.removeUpdates( this);
        } catch( Exception e) {
            e.printStackTrace();
        }
        SmartLog.d( TAG, "LOCATION_UPDATED: Stopped getting location updates");
    }

    /**
     * Reads from the microservice whether the LEDs fingerprint test must be performed, then starts the proper diagnostics service
     */
    private void checkLedsFingerprintTestAndStartDiagnostics( boolean forceRun) {
        // Asks the microservice whether the LED fingerprint test is active, then starts either the
        // fingerprint diagnostics service or the plain one with the force flag.
        new AsyncTask<Void, String, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground( Void... voids) {
                // "-1" stays the result for any failure or non-200 answer, which onPostExecute
                // treats as an error.
                String result = "-1";
                try{
                    HttpURLConnection conn;
                    JsonObject EncryptedJson = new JsonObject();
                    // The request body is an empty JSON object, "{}".
                    byte[] postData = EncryptedJson.toString().getBytes( StandardCharsets.UTF_8);
                    URL url = new URL("https://ms.example:1443/lfp");
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setConnectTimeout( NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                    conn.setReadTimeout( NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                    conn.setRequestMethod( "POST");
                    conn.setUseCaches( false);
                    conn.setDoInput( true);
                    conn.setDoOutput( true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    byte[] base64Encrypted = Base64.encodeBase64( "<API_USERNAME>:<API_PASSWORD>".getBytes());
                    conn.setRequestProperty( "Authorization", "Basic " + new String( base64Encrypted));
                    conn.getOutputStream().write( postData);

                    conn.getResponseMessage();
                    int responseCode = conn.getResponseCode();
                    SmartLog.d( TAG, "LEDS_FINGERPRINT: Received response code from server = " + responseCode);
                    if( responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader( conn.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while (( inputLine= in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        result = NetworkCommunicationUtils.decryptOtaRequest( response.toString());
                        SmartLog.d( TAG, "LEDS_FINGERPRINT: Received flag to enable/disable test from microservice = " + result);
                        return result;
                    }
                } catch( SocketTimeoutException ste) {
                    ste.printStackTrace();
                    SmartLog.e( TAG, "LEDS_FINGERPRINT: ERROR Socket timeout: " + ste.getMessage());
                } catch( Exception e) {
                    e.printStackTrace();
                    SmartLog.e( TAG, "LEDS_FINGERPRINT: ERROR retrieving the user licenses: " + e.getMessage());
                }
                return result;
            }


            @Override
            protected void onPostExecute( String result) {
                // The three local flags default to -1, which means no value stored.
                long flag1 = sharedPreferences.getLong( getString( R.string.perform_leds_fingerprint_test_shared_pref), -1L);
                long flag2 = sharedPreferences.getLong( getString( R.string.perform_leds_fingerprint_test_shared_pref_2), -1L);
                long flag3 = sharedPreferences.getLong( getString( R.string.perform_leds_fingerprint_test_shared_pref_3), -1L);
                // Remote flag on microservice is 0: not performing the test
                if ("0".equals( result)) {
                    ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST = false;
                    SmartLog.d( TAG, "LEDS_FINGERPRINT: Not performing test - remote flag on microservice is " + result);
                }
                // Remote flag on microservice is 1: the local flags decide which test is performed
                else if ("1".equals( result)) {
                    if( flag3 != -1L) {
                        ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST = false;
                        SmartLog.d( TAG, "LEDS_FINGERPRINT: Flag 3 != -1, so full test already done.");
                    } else if( flag2 != -1L) {
                        String boardSP = sharedPreferences.getString( getString( R.string.product_sn_shared_pref), "");
                        ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST = false;
                        if( boardSP.contains( "-280-")) {
                            SmartLog.d( TAG, "LEDS_FINGERPRINT: Flag 3 is -1 and flag 2 != -1. The serial is " + boardSP + " so nothing to do. Setting flag 3 equal to flag 2.");
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putLong( getString( R.string.perform_leds_fingerprint_test_shared_pref_3), flag2);
                            editor.apply();
                        } else {
                            SmartLog.d( TAG, "LEDS_FINGERPRINT: Flag 3 is -1 and flag 2 != -1. The serial is " + boardSP + " so not 280. Only get single LEDs fingerprints.");
                            ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST = false;
                            ConstantsAndUtils.GET_SINGLE_LEDS_FINGERPRINT = true;
                        }
                    } else {
                        if (flag1 == -1L) {
                            SmartLog.d( TAG, "LEDS_FINGERPRINT: Flag 3 is -1, flag 2 is -1 and flag 1 is -1. Performing full test.");
                            ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST = true;
                        }
                        else {
                            SmartLog.d( TAG, "LEDS_FINGERPRINT: Flag 3 is -1, flag 2 is -1 and flag 1 != -1. Only get single LEDs fingerprints.");
                            ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST = false;
                            ConstantsAndUtils.GET_SINGLE_LEDS_FINGERPRINT = true;
                        }
                    }
                } else
                {
                    // Any other result, including the "-1" failure value, skips the test.
                    ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST = false;
                    SmartLog.d( TAG, "LEDS_FINGERPRINT: An error occurred trying to retrieve the value from the server - Test already done, so skipping it");
                }

                // Starting the LEDs fingerprint diagnostics service only when the test must be performed
                Class serviceClass;
                // The fingerprint service starts only when the full test must run, and the ongoing
                // flag is set for it.
                if( ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST) {
                    ConstantsAndUtils.LEDS_FINGERPRINT_TEST_ONGOING = true;
                    serviceClass = BLEDiagnosticsServiceLedsFingerprint.class;
                } else {
                    serviceClass = BLEDiagnosticsService.class;
                }

                Intent service = new Intent( HomeActivity.this, serviceClass);
                service.putExtra( "FORCE_RUN_DIAGNOSTICS", forceRun);
                startService( service);
            }
        }.execute();
    }

    @Override
    public void onLocationChanged( @NonNull Location location) {
        // The new position becomes the shared location and is broadcast as NEW_POSITION_AVAILABLE
        // with its latitude and longitude.
        ConstantsAndUtils.location = location;
        SmartLog.d( TAG, "LOCATION_UPDATED: location updated: lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
        // Forwarding the new position
        LocalBroadcastManager.getInstance( getApplicationContext()).sendBroadcast( new Intent( "NEW_POSITION_AVAILABLE").putExtra( "lat", location.getLatitude()).putExtra( "lon", location.getLongitude()));
        SmartLog.d( TAG,"Received a location update");
    }

    @Override
    public void onProviderDisabled( @NonNull String provider) {
    }

    @Override
    public void onProviderEnabled( @NonNull String provider) {
    }

    @Override
    public void onStatusChanged( String provider, int status, Bundle extras) {
    }

    @Override
    public void onStart() {
        // Registers the delivery receiver on each start, paired with the unconditional
        // unregistration in onStop.
        super.onStart();

        LocalBroadcastManager.getInstance( this).registerReceiver( messageDeliveredReceiver, new IntentFilter("MESSAGE_DELIVERED"));

        // The login receiver is registered once and stays registered across stops until a login
        // unregisters it.
        if( !loginReceiverRegistered) {
            LocalBroadcastManager.getInstance( this).registerReceiver( loginSuccessfulReceiver, new IntentFilter( "LOGIN_SUCCESSFUL_INTENT_FILTER"));
            loginReceiverRegistered = true;
        }

        // Preventing double registration
        if( !bleReceiversRegistered) {
            // Same registrations as setUpUserSession; whichever runs first sets the flag for the
            // other.
            LocalBroadcastManager.getInstance( this).registerReceiver( bleReceiver, new IntentFilter( "BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance( getApplicationContext()).registerReceiver( firmwareUpdateErrorReceiver, new IntentFilter( "BLE_INTENT_FILTER_FIRMWARE_UPDATE"));
            LocalBroadcastManager.getInstance( this).registerReceiver( startUsingBleReceiver, new IntentFilter( "START_USING_BLE"));
            LocalBroadcastManager.getInstance( this).registerReceiver( deviceSerialReceiver, new IntentFilter( "UPDATE_DEVICE_SERIAL_ON_MICROSERVICE"));
            bleReceiversRegistered = true;
        }

        // Restoring temperatures
        if( !"".equals( ConstantsAndUtils.currentTemperatureSensor1) && toolbar != null) ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText( ConstantsAndUtils.currentTemperatureSensor1);
        // Empty readings leave the current texts in place.
        if( !"".equals( ConstantsAndUtils.currentTemperatureSensor2) && toolbar != null) ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV)).setText( ConstantsAndUtils.currentTemperatureSensor2);

        // Restoring battery charge status
        if( toolbar != null) {
            // chargingIV is set only when onCreate found a toolbar.
            if (chargingIV != null) {
                if (ConstantsAndUtils.isCharging) {
                    chargingIV.setVisibility( View.VISIBLE);
                } else {
                    chargingIV.setVisibility( View.GONE);
                }
            }
        }

        // Restoring battery value
        if( !"".equals( ConstantsAndUtils.currentBattery) && toolbar != null) {
            TextView batteryView =  (TextView) toolbar.findViewById(R.id.batteryTV);
            ImageView batteryIV =  (ImageView) toolbar.findViewById(R.id.batteryIV);

            // The percentage is restored first; the icon below follows the same thresholds as the
            // device_monitor branch.
            batteryView.setText( ConstantsAndUtils.currentBattery + "%");
                // Same thresholds as the device_monitor branch. The "not available" text keeps
                // the icon as it is; any other stored battery value must parse as a float.
                if (getString( R.string.temperature_not_available).equals( ConstantsAndUtils.currentBattery)) {
                    // No percentage to show, so the icon is left as it is
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90.0F) {
                    batteryIV.setImageResource(R.drawable.ic_battery_100);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60.0F) {
                    batteryIV.setImageResource(R.drawable.ic_battery_80);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30.0F) {
                    batteryIV.setImageResource(R.drawable.ic_battery_50);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20.0F) {
                    batteryIV.setImageResource(R.drawable.ic_battery_20);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                } else {
                    batteryIV.setImageResource(R.drawable.ic_battery_0);
                    ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;

                    try {
                        // Warns only if the stored level is lower than the previous one, as in the
                        // device_monitor branch.
                        if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                            Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred trying to notify that the battery is low");
                    }
                }
        }

        // Location updates are registered on every start
        if( ConstantsAndUtils.ENABLE_HOME_ACTIVITY_TO_UPDATE_LOCATION) {
            // Set by setUpUserSession once the session is complete, so the updates stopped in
            // onStop start again.
            startLocationUpdates();
        }

        if (!ConstantsAndUtils.IS_DEMO) {
            // Outside demo builds, the connection monitor is started if it is not running.
            // startService can throw IllegalStateException when the app is not in the foreground,
            // and that is only printed.
            if (ConstantsAndUtils.isServiceRunning(this, InternetConnectionMonitorService.class))
                SmartLog.d(TAG, "TESTSERVICE: InternetConnectionMonitorService already started");
            else {
                try {
                    startService(new Intent(this, InternetConnectionMonitorService.class));
                    SmartLog.d(TAG, "TESTSERVICE: InternetConnectionMonitorService started");
                } catch (IllegalStateException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSignInFailure( Exception e) {
        // The existing user is not on Cognito yet: signing them up
        if( e instanceof NotAuthorizedException) {
            // A not-authorized login means the stored user is not on Cognito yet; the attributes
            // are rebuilt from the local user, with an empty phone number, and a sign-up starts in
            // the background.
            cognito.resetUserAttributes();
            cognito.addAttribute( "email", signedInUser.getmEmail());
            cognito.addAttribute( "given_name", signedInUser.getmFirstName());
            cognito.addAttribute( "family_name", signedInUser.getmLastName());
            cognito.addAttribute( "custom:country", signedInUser.getCountry());
            cognito.addAttribute( "custom:kind", "WINE");
            cognito.addAttribute( "custom:userInstitution", signedInUser.getmInstitution());
            cognito.addAttribute( "custom:appVersion", ConstantsAndUtils.appVersion);
            cognito.addAttribute( "custom:userLanguage", Locale.getDefault().getLanguage());
            cognito.addAttribute( "phone_number", "");
            cognito.signUpInBackground( signedInUser.getmUsername(), signedInUser.getmPassword(), true);
        }
    }

    @Override
    public void onSignInSuccess( CognitoUserSession session) {
        // A successful login needs no further action here.
        SmartLog.d( TAG, "*********************** Existing user already existing on Cognito. Nothing to do.");
    }

    @Override
    public void onSignUpFailure( Exception e) {
        // A sign-up failure is only logged; the local session stays in use.
        SmartLog.e( TAG, "*********************** Existing user NOT created on Cognito");
    }

    @Override
    public void onSignUpSuccess( boolean confirmCodeRequired) {
        SmartLog.d( TAG, "*********************** Existing user created on Cognito");
    }

    /**
     * The remaining CognitoSignInInterface callbacks need no action on this screen.
     */
    @Override
    public void onPwdResetSentConfirmationCode() {}

    @Override
    public void onPwdResetSentConfirmationCodeFailure( Exception e) {}

    @Override
    public void onPwdResetSuccess() {}

    @Override
    public void onRefreshingTokensStart() {}

    @Override
    public void onSignOut() {}

    @Override
    public void onTokenRefreshed( CognitoUserSession session) {}

    @Override
    public void onTokenRefreshedFailed( Exception e) {}

    @Override
    public void onTokenRefreshedFailedNeedsToSignInAgain() {}

    @Override
    public void onUserConfirmFailure( Exception e) {}

    @Override
    public void onUserConfirmed() {}

    @Override
    public void onUserDataUpdateFailed( Exception e) {}

    @Override
    public void onUserDataUpdated( boolean confirmCodeRequired, String destination) {}

    @Override
    public void onUserPhoneNumberUpdateFailed( Exception e) {}

    @Override
    public void onUserPhoneNumberUpdated() {}

    @Override
    public void onUserResentConfirmationCode() {}

    @Override
    public void onUserResentConfirmationCodeFailure( Exception e) {}

    @Override
    public void userAlreadyLoggedIn() {}

}
